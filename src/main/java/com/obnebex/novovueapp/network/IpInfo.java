package com.obnebex.novovueapp.network;

public class IpInfo {
    public String lan_ip;
    public String usb_ip;
    public String wifi_ip;
    public String pin;
    public String room;

    public IpInfo(){
        lan_ip = "0.0.0.0";
        usb_ip = "0.0.0.0";
        wifi_ip = "0.0.0.0";
        pin = "";
        room = "";
    }

}
