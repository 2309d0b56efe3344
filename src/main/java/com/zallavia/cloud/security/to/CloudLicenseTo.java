package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

/**
 * The licence of a cloud: the cloud with what it is allowed.
 */
public class CloudLicenseTo {

	private Cloud cloud;

	public CloudLicenseTo(Cloud cloud) {
		this.cloud = cloud;
	}

	public Cloud getCloud() {
		return cloud;
	}
}
