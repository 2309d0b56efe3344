package com.zallavia.paracloud.element;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The versions of the clients, asked of and answered by the maker's upgrade API in XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientUpgradeRequestElement {

	private List<UpgradeRequestElement> upgradeRequestElementList;

	public List<UpgradeRequestElement> getUpgradeRequestElementList() {
		return upgradeRequestElementList;
	}

	public void setUpgradeRequestElementList(List<UpgradeRequestElement> upgradeRequestElementList) {
		this.upgradeRequestElementList = upgradeRequestElementList;
	}
}
