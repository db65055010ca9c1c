// Stand-in for the Polestar NAO indoor positioning SDK (not served by any registry): a plain
// replacement with only the members this project calls. No device or server behind it: handles
// start and stop and report their status, and deliver no fix of their own.
package com.polestar.naosdk.api.external;

import java.util.List;

public class NaoAlert {
    private final int id;
    private final String name, content;
    private final List<NAOAlertRule> rules;

    public NaoAlert(int id, String name, String content, List<NAOAlertRule> rules) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.rules = rules;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getContent() { return content; }

    public List<NAOAlertRule> getRules() { return rules; }
}
