package com.pelrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelrovia.api.Sniffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the SSID and password given as -Dssid and -Dpassword to a device, as an app would, with
 * Robolectric as the Android host. Run: mvn -q test -Dtest=SnifferExample -Dssid=Home -Dpassword=secret
 */
@RunWith(RobolectricTestRunner.class)
public class SnifferExample {

    @Test
    public void provision() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 1 << 24; // 127.0.0.1, first octet in the low byte
        dhcp.netmask = -1; // 255.255.255.255
        shadowOf(wifiManager).setDhcpInfo(dhcp);

        List<String> devices = new ArrayList<>();
        Sniffer sniffer = Sniffer.getInstance();
        sniffer.setListener(address -> {
            devices.add(address);
            System.out.println("device online at " + address);
        });
        sniffer.startSniffer(System.getProperty("ssid"), System.getProperty("password"), context);
        long end = System.currentTimeMillis() + 20000;
        while (devices.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        sniffer.stopSniffer();
        if (devices.isEmpty()) {
            System.out.println("no device answered");
        }
    }
}
