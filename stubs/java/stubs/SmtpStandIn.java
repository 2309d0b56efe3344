// Stands in for the mail server: GreenMail's SMTP server, printing each mail it receives.
package stubs;

import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.util.Arrays;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** SMTP on 127.0.0.1. */
public final class SmtpStandIn {

	private SmtpStandIn() {}

	public static GreenMail start(int port) {
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	/** Prints recipients, subject and decoded body of each mail once, as it arrives; never returns. */
	public static void printReceived(GreenMail mail) throws InterruptedException {
		MessageDeliveryHandler deliver = mail.getUserManager().getMessageDeliveryHandler();
		mail.getUserManager().setMessageDeliveryHandler((message, to) -> {
			if (to == message.getToAddresses().get(0)) {
				MimeMessage mime = message.getMessage();
				try {
					System.out.println("mail to " + Arrays.toString(mime.getAllRecipients()) + ": " + mime.getSubject()
							+ "\n" + mime.getContent());
				} catch (IOException e) {
					throw new MessagingException("unreadable body", e);
				}
			}
			return deliver.handle(message, to);
		});
		Thread.currentThread().join();
	}
}
