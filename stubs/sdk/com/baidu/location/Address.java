// Stand-in for the Baidu location SDK (a device service, not served): the address of a fix.
package com.baidu.location;

public class Address {

	public final String address;

	Address(String address) {
		this.address = address;
	}
}
