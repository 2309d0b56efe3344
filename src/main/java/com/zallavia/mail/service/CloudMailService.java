package com.zallavia.mail.service;

import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Sends the mails of the jobs over SMTP. The action of a mail names its subject and body in
 * mail-templates.properties (&lt;action&gt;.subject, &lt;action&gt;.body); a placeholder ${name} takes
 * the EmailProps property of that name, ${userName} the recipient's name.
 */
public class CloudMailService {

	private static Logger logger = LoggerFactory.getLogger(CloudMailService.class);

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	private final Properties templates = new Properties();
	private String host;
	private int port;
	private String from;

	public CloudMailService() {
		try (Reader in = new InputStreamReader(CloudMailService.class.getResourceAsStream("/mail-templates.properties"),
				StandardCharsets.UTF_8)) {
			templates.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("mail-templates.properties not readable", e);
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Sends each recipient its own HTML mail; a recipient that fails is logged and the others still
	 * get theirs.
	 */
	public void sendMail(EmailProps emailProps) {
		Properties settings = new Properties();
		settings.put("mail.smtp.host", host);
		settings.put("mail.smtp.port", String.valueOf(port));
		Session session = Session.getInstance(settings);
		BeanWrapper props = PropertyAccessorFactory.forBeanPropertyAccess(emailProps);
		String subject = templates.getProperty(emailProps.getAction() + ".subject");
		String body = templates.getProperty(emailProps.getAction() + ".body");
		for (EmailRecipent recipent : emailProps.getRecipents()) {
			try {
				MimeMessage message = new MimeMessage(session);
				message.setFrom(from);
				message.setRecipients(Message.RecipientType.TO, recipent.getEmail());
				message.setSubject(fill(subject, props, recipent), "UTF-8");
				message.setContent(fill(body, props, recipent), "text/html; charset=UTF-8");
				Transport.send(message);
				logger.debug(emailProps.getAction() + " mail sent to " + recipent.getEmail());
			} catch (MessagingException e) {
				logger.error("MessagingException sending " + emailProps.getAction() + " mail to " + recipent.getEmail()
						+ ": " + e.getMessage());
				logger.debug("MessagingException ", e);
			}
		}
	}

	/**
	 * Replaces each ${name} by the recipient's name (userName) or the readable property of that name
	 * ("" when null); other placeholders stay.
	 */
	private static String fill(String template, BeanWrapper props, EmailRecipent recipent) {
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer text = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			Object value;
			if ("userName".equals(name)) {
				value = recipent.getUserName();
			} else if (props.isReadableProperty(name)) {
				value = props.getPropertyValue(name);
			} else {
				value = matcher.group();
			}
			matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(text);
		return text.toString();
	}
}
