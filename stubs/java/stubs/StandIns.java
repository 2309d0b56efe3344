// Starts every in-process stand-in at once: MongoDB 27017, SMTP 3025, LDAP 3389, the maker's API
// 8443 (HTTPS) and Office 365's token endpoint 8444, all on 127.0.0.1.
package stubs;

import com.icegreen.greenmail.util.GreenMail;

/** Usage: StandIns [ldifFile]; run from the project root. Prints each mail received; never returns. */
public final class StandIns {

	private StandIns() {}

	public static void main(String[] args) throws Exception {
		MongoStandIn.start(27017);
		GreenMail mail = SmtpStandIn.start(3025);
		LdapStandIn.start(3389, "dc=example,dc=com", args.length > 0 ? args[0] : null);
		MakerApiStandIn api = MakerApiStandIn.start(8443);
		Office365TokenStandIn.start(8444);
		System.out.println("stand-ins up: mongodb://127.0.0.1:27017, smtp 127.0.0.1:3025, ldap://127.0.0.1:3389"
				+ " (dc=example,dc=com), https://localhost:8443/api, http://127.0.0.1:8444/token");
		System.out.println("trust store (password changeit): " + api.getTrustStore().getAbsolutePath());
		SmtpStandIn.printReceived(mail);
	}
}
