/*
 * Holds a network setup as public strings: address, mask, gateway and two DNS servers.
 */
package com.belnetix.livebox.entity;

public class NetworkConfigEntity {
    public String ip;
    public String mask;
    public String gateWay;
    public String dns2;
    public String dns1;

    public NetworkConfigEntity() {
    }

    /**
     * Argument order is dns2 then dns1, the reverse of their numbering.
     */
    public NetworkConfigEntity(String ip, String mask, String gateWay, String dns2, String dns1) {
        this.ip = ip;
        this.mask = mask;
        this.gateWay = gateWay;
        this.dns2 = dns2;
        this.dns1 = dns1;
    }
}
