package me.disconnect.securefi.openvpnlib;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class drawable {
        public static final int launcher=0x7f020012;
        public static final int notification_icon=0x7f02001b;
    }
    public static final class string {
        public static final int allow_vpn_changes=0x7f060040;
        public static final int building_configration=0x7f060017;
        public static final int built_by=0x7f060036;
        public static final int cancel_connection=0x7f060005;
        public static final int cannotparsecert=0x7f06003f;
        public static final int custom_route_format_error=0x7f060003;
        public static final int debug_build=0x7f060037;
        public static final int dns_add_error=0x7f06001d;
        public static final int dns_server_info=0x7f06000b;
        public static final int error=0x7f060008;
        public static final int error_rsa_sign=0x7f06001b;
        public static final int getproxy_error=0x7f06001f;
        public static final int ip_add_error=0x7f06001e;
        public static final int ip_not_cidr=0x7f06000f;
        public static final int ipv4_format_error=0x7f060002;
        public static final int jelly_keystore_alphanumeric_bug=0x7f060034;
        public static final int keyChainAccessError=0x7f060041;
        public static final int keychain_access=0x7f060012;
        public static final int keychain_nocacert=0x7f060019;
        public static final int last_openvpn_tun_config=0x7f060009;
        public static final int local_ip_info=0x7f06000a;
        public static final int minidump_generated=0x7f060021;
        public static final int mobile_info=0x7f06001a;
        public static final int mobile_info_extended=0x7f060035;
        public static final int netstatus=0x7f060018;
        public static final int no_error_found=0x7f060001;
        public static final int no_keystore_cert_selected=0x7f060000;
        public static final int official_build=0x7f060038;
        public static final int opentun_no_ipaddr=0x7f060013;
        public static final int password=0x7f060016;
        public static final int pauseVPN=0x7f06003b;
        public static final int pkcs12_file_encryption_key=0x7f060014;
        public static final int private_key_password=0x7f060015;
        public static final int resumevpn=0x7f06003c;
        public static final int route_not_cidr=0x7f060010;
        public static final int route_not_netip=0x7f060011;
        public static final int route_rejected=0x7f060004;
        public static final int routes_debug=0x7f06000e;
        public static final int routes_info_excl=0x7f06000d;
        public static final int routes_info_incl=0x7f06000c;
        public static final int screen_nopersistenttun=0x7f06003a;
        public static final int screenoff_pause=0x7f060039;
        public static final int start_vpn_ticker=0x7f060033;
        public static final int start_vpn_title=0x7f060032;
        public static final int state_add_routes=0x7f060027;
        public static final int state_assign_ip=0x7f060026;
        public static final int state_auth=0x7f060024;
        public static final int state_auth_failed=0x7f06002f;
        public static final int state_connected=0x7f060028;
        public static final int state_connecting=0x7f060022;
        public static final int state_disconnected=0x7f060029;
        public static final int state_exiting=0x7f06002b;
        public static final int state_get_config=0x7f060025;
        public static final int state_nonetwork=0x7f060030;
        public static final int state_noprocess=0x7f06002c;
        public static final int state_reconnecting=0x7f06002a;
        public static final int state_resolve=0x7f06002d;
        public static final int state_screenoff=0x7f06003e;
        public static final int state_tcp_connect=0x7f06002e;
        public static final int state_userpause=0x7f06003d;
        public static final int state_wait=0x7f060023;
        public static final int statusline_bytecount=0x7f060031;
        public static final int tun_error_helpful=0x7f060006;
        public static final int tun_open_error=0x7f060007;
        public static final int unhandled_exception=0x7f060042;
        public static final int unhandled_exception_context=0x7f060043;
        public static final int unknown_state=0x7f060044;
        public static final int using_proxy=0x7f060020;
        public static final int vpn_notification_connected=0x7f060045;
        public static final int vpn_notification_connecting=0x7f060047;
        public static final int vpn_notification_disconnected=0x7f060046;
        public static final int vpn_notification_title=0x7f060048;
        public static final int warn_no_dns=0x7f06001c;
    }
}
