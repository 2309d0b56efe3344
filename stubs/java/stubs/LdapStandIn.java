// Stands in for the LDAP directory: UnboundID's in-memory directory server holding the base entry.
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

import java.net.InetAddress;

/**
 * An LDAP directory on 127.0.0.1. The LDIF file, if given, holds the entries below the base entry.
 * Usage: LdapStandIn [port (3389)] [baseDn (dc=example,dc=com)] [ldifFile]
 */
public final class LdapStandIn {

	private LdapStandIn() {}

	public static InMemoryDirectoryServer start(int port, String baseDn, String ldifPath) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		RDN rdn = new DN(baseDn).getRDN();
		Entry base = new Entry(baseDn);
		String attribute = rdn.getAttributeNames()[0].toLowerCase();
		base.addAttribute("objectClass", "top", attribute.equals("o") ? "organization"
				: attribute.equals("ou") ? "organizationalUnit" : "domain");
		base.addAttribute(attribute, rdn.getAttributeValues()[0]);
		server.add(base);
		if (ldifPath != null) {
			server.importFromLDIF(false, ldifPath);
		}
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3389;
		String baseDn = args.length > 1 ? args[1] : "dc=example,dc=com";
		start(port, baseDn, args.length > 2 ? args[2] : null);
		System.out.println("LDAP stand-in on ldap://127.0.0.1:" + port + " base " + baseDn);
	}
}
