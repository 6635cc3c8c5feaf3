/*
 * Holds one notification's fields in public strings, with a no-argument constructor alongside the
 * full one, which suits reflective mappers such as Firebase's.
 */
package com.altebex.iitismfyk;

public class NotificationTemplate { public String title,message,subscription,SENDER_SECTION,url,sound,inNotificationWindow,image;

    public NotificationTemplate() {
    }

    /**
     * The parameter order differs from the field list: sound comes before url here, so callers
     * must pass them in this order.
     */
    public NotificationTemplate(String SENDER_SECTION, String subscription, String title, String message, String image,  String inNotificationWindow,String sound,String url) {
        this.SENDER_SECTION = SENDER_SECTION;
        this.subscription = subscription;
        this.title = title;
        this.message = message;
        this.image = image;
        this.inNotificationWindow = inNotificationWindow;
        this.url = url;
        this.sound = sound;

    }

}
