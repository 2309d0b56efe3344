/*
 * Converts the element classes to XML strings and back with JAXB. The typed methods are thin
 * wrappers over the generic marshall and unmarshall. Those build a new JAXBContext for the given
 * class on every call, and on failure they log and return null instead of throwing.
 */
package com.zallavia.paracloud.util;

import com.zallavia.paracloud.element.ClientUpgradeRequestElement;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.UpgradeRequestElement;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the elements into XML and back; null when that fails.
 */
public final class JaxBSerializerHelper {

	private static Logger logger = LoggerFactory.getLogger(JaxBSerializerHelper.class);

	private JaxBSerializerHelper() {}

	public static String marshallCloudInformationElement(CloudInformationElement element) {
		return marshall(element);
	}

	public static String marshallUpgradeRequestElement(UpgradeRequestElement element) {
		return marshall(element);
	}

	public static String marshallClientUpgradeRequestElement(ClientUpgradeRequestElement element) {
		return marshall(element);
	}

	public static UpgradeRequestElement unmarshallUpgradeRequestElement(String xml) {
		return unmarshall(xml, UpgradeRequestElement.class);
	}

	public static ClientUpgradeRequestElement unMarshallClientUpgradeRequestElement(String xml) {
		return unmarshall(xml, ClientUpgradeRequestElement.class);
	}

	public static String marshall(Object element) {
		try {
			StringWriter writer = new StringWriter();
			// The context is built from the runtime class. A class without XmlRootElement fails
			// here with a JAXBException and yields null. A null element throws
			// NullPointerException, since only JAXBException is caught.
			JAXBContext.newInstance(element.getClass()).createMarshaller().marshal(element, writer);
			return writer.toString();
		} catch (JAXBException e) {
			logger.error("JAXBException " + e);
			return null;
		}
	}

	public static <T> T unmarshall(String xml, Class<T> type) {
		try {
			// When the XML's root maps to another class, type.cast throws ClassCastException. A
			// null xml makes StringReader throw NullPointerException. Both are runtime errors and
			// are caught along with the JAXB ones.
			return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml)));
		} catch (JAXBException | RuntimeException e) {
			logger.error("JAXBException " + e);
			return null;
		}
	}
}
