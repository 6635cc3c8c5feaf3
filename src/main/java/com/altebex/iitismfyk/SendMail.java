/*
 * Sends one plain-text mail over authenticated SMTP with STARTTLS on a background thread. It
 * reports the outcome only through the static Config.chk_emailsent flag: doInBackground returns
 * null and posts nothing back.
 */
package com.altebex.iitismfyk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail from Config.EMAIL to Config.TOEMAIL in the background. Config.chk_emailsent
 * becomes 1 once it is sent and 0 when sending fails. The SMTP server is the mail.smtp.host and
 * mail.smtp.port system properties when set, else the sender's mail server.
 */
public class SendMail extends AsyncTask<Void, Void, Void> {
    private String subject;
    private String message;

    public SendMail(Context context, String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Properties props = new Properties();
        // The default host is "smtp." plus everything after the first '@' in Config.EMAIL, so a
        // sender at domain d gives smtp.d; with no '@', indexOf returns -1 and the whole address
        // is used.
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp." + Config.EMAIL.substring(Config.EMAIL.indexOf('@') + 1)));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        // Limits the connect wait and the read wait to ten seconds each, so an unreachable server
        // ends the send with an exception instead of holding the thread.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(Config.EMAIL, Config.PASSWORD);
            }
        });
        try {
            MimeMessage mm = new MimeMessage(session);
            mm.setFrom(new InternetAddress(Config.EMAIL));
            mm.addRecipient(Message.RecipientType.TO, new InternetAddress(Config.TOEMAIL));
            mm.setSubject(subject);
            mm.setText(message);
            Transport.send(mm);
            // The flag is set only after Transport.send returns; a MessagingException, such as a
            // refused connection, sets it to 0.
            Config.chk_emailsent = 1;
        } catch (MessagingException e) {
            e.printStackTrace();
            Config.chk_emailsent = 0;
        }
        return null;
    }
}
