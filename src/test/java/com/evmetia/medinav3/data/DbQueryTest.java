/*
 * Checks DbQuery's placeholder substitution. Each :name is replaced by its value: a numeric string
 * such as -12.5 goes in bare, while other text is wrapped in double quotes with inner double
 * quotes doubled. $ and backslash pass through unchanged.
 */
package com.evmetia.medinav3.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DbQueryTest {

    @Test
    public void numbersGoInBareAndTextIsQuotedWithInnerQuotesDoubled() {
        DbQuery query = new DbQuery();
        query.setQuery("SELECT * FROM place WHERE venue_id = :venue AND name = :name AND note = :note");
        query.addOrUpdateParam("venue", "-12.5");
        query.addOrUpdateParam("name", "O\"Neil");
        query.addOrUpdateParam("note", "cost $1 \\ each");

        assertEquals("SELECT * FROM place WHERE venue_id = -12.5 AND name = \"O\"\"Neil\""
                + " AND note = \"cost $1 \\ each\"", query.getQueryWithParams());
    }
}
