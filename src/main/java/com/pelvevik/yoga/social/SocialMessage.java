package com.pelvevik.yoga.social;

/**
 * The texts offered to the share picker: a subject and body for most apps, a message each for
 * Twitter and Facebook, and the analytics event logged once shared.
 */
public class SocialMessage {
    private String analyticsEventDescription;
    private String defaultSubject;
    private String defaultBody;
    private String twitterMessage;
    private String facebookMessage;

    public String getAnalyticsEventDescription() {
        return analyticsEventDescription;
    }

    public void setAnalyticsEventDescription(String analyticsEventDescription) {
        this.analyticsEventDescription = analyticsEventDescription;
    }

    public String getDefaultSubject() {
        return defaultSubject;
    }

    public void setDefaultSubject(String defaultSubject) {
        this.defaultSubject = defaultSubject;
    }

    public String getDefaultBody() {
        return defaultBody;
    }

    public void setDefaultBody(String defaultBody) {
        this.defaultBody = defaultBody;
    }

    public String getTwitterMessage() {
        return twitterMessage;
    }

    public void setTwitterMessage(String twitterMessage) {
        this.twitterMessage = twitterMessage;
    }

    public String getFacebookMessage() {
        return facebookMessage;
    }

    public void setFacebookMessage(String facebookMessage) {
        this.facebookMessage = facebookMessage;
    }
}
