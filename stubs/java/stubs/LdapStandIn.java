// Stands in for the LDAP directory: UnboundID's in-memory directory server holding the base entry.
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

import java.net.InetAddress;

/** An LDAP directory on 127.0.0.1. The LDIF file, if given, holds the entries below the base entry. */
public final class LdapStandIn {

	private LdapStandIn() {}

	public static InMemoryDirectoryServer start(int port, String baseDn, String ldifPath) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		RDN rdn = new DN(baseDn).getRDN();
		Entry base = new Entry(baseDn);
		base.addAttribute("objectClass", "top", "domain");
		base.addAttribute("dc", rdn.getAttributeValues()[0]);
		server.add(base);
		if (ldifPath != null) {
			server.importFromLDIF(false, ldifPath);
		}
		server.startListening();
		return server;
	}
}
