// Stands in for the mail server: GreenMail's SMTP server, printing each mail it receives.
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** SMTP on 127.0.0.1. Usage: SmtpStandIn [port] (default 3025). */
public final class SmtpStandIn {

	private SmtpStandIn() {}

	public static GreenMail start(int port) {
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	/** Prints recipients, subject and body of each mail as it arrives (once per recipient mailbox); never returns. */
	public static void printReceived(GreenMail mail) throws MessagingException {
		int seen = 0;
		while (true) {
			mail.waitForIncomingEmail(5000, seen + 1);
			MimeMessage[] messages = mail.getReceivedMessages();
			for (; seen < messages.length; seen++) {
				System.out.println("mail to " + Arrays.toString(messages[seen].getAllRecipients())
						+ ": " + messages[seen].getSubject() + "\n" + GreenMailUtil.getBody(messages[seen]));
			}
		}
	}

	public static void main(String[] args) throws MessagingException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
		GreenMail mail = start(port);
		System.out.println("SMTP stand-in on 127.0.0.1:" + port);
		printReceived(mail);
	}
}
