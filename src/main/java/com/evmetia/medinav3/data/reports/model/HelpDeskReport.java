/*
 * Carries one help desk ticket as six mutable strings, each with a getter and a setter. Nothing
 * here checks or defaults them, so a field stays null until its setter runs.
 */
package com.evmetia.medinav3.data.reports.model;

/**
 * A help desk ticket: its type, subject, body, reporter email, priority and status.
 */
public class HelpDeskReport {
    /**
     * Type, priority and status are free text, and no allowed set of values is enforced here.
     */
    private String type;
    private String subject;
    private String body;
    private String email;
    private String priority;
    private String status;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
