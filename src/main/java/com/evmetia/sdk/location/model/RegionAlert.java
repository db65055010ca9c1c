/*
 * Holds one zone alert: id, name, message and the enter and exit flags, all set through setters.
 * The id and name have no getters and are read only by toString.
 */
package com.evmetia.sdk.location.model;

/**
 * A zone alert: entering or leaving a region, with the message attached to it.
 */
public class RegionAlert {
    private int id;
    private String name;
    private String message;
    private boolean enter;
    /**
     * The test provider always sets exactly one of enter and exit.
     */
    private boolean exit;

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isEnter() {
        return enter;
    }

    public void setEnter(boolean enter) {
        this.enter = enter;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    @Override
    public String toString() {
        // The message is left out of this text.
        return "RegionAlert{" + id + ", " + name + ", enter=" + enter + ", exit=" + exit + "}";
    }
}
