/*
 * Looks up one user's display name in an LDAP directory over JNDI. Call setUrl and setBase before
 * getPerson. Each call to getPerson opens a new directory context, searches the whole subtree
 * under base for the entry whose uid equals the given name, and closes the context before
 * returning. A naming failure is logged and returns null, the same as an absent entry or a missing
 * attribute.
 */
package com.zallavia.mt.service;

import com.zallavia.pcbd.domain.Person;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The people of the LDAP directory.
 */
public class LdapService {

	private static Logger logger = LoggerFactory.getLogger(LdapService.class);

	private String url;
	private String base;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setBase(String base) {
		this.base = base;
	}

	/**
	 * @return the person whose uid is userName, with its displayName; null when there is none, it
	 *         has no displayName or the directory fails
	 */
	public Person getPerson(String userName) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		try {
			DirContext context = new InitialDirContext(env);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[] {"displayName"});
				// The {0} placeholder passes userName as a filter argument, so JNDI encodes any
				// filter characters in it instead of pasting them into the filter text.
				NamingEnumeration<SearchResult> results = context.search(base, "(uid={0})", new Object[] {userName},
						controls);
				if (!results.hasMore()) {
					return null;
				}
				// Only the first match is read, so if several entries share a uid the rest are
				// ignored.
				Attribute displayName = results.next().getAttributes().get("displayName");
				if (displayName == null) {
					return null;
				}
				Person person = new Person();
				person.setDisplayName((String) displayName.get());
				return person;
			} finally {
				// Closing in finally releases the context on every return path, including the two
				// early null returns.
				context.close();
			}
		} catch (NamingException e) {
			logger.error("NamingException : " + e.getMessage());
			return null;
		}
	}
}
