package com.obnebex.novovueapp;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.obnebex.novovueapp.loginfragment.FragmentDeviceDirectory;
import com.obnebex.novovueapp.loginfragment.FragmentNearbyDevices;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Login screen that collects nearby devices from a CommTask scan and from DNS-SD discovery, and
 * handles ZXing scan results.
 */
public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler {

    Handler mHandler;
    public List<LookupServerXmlParser.Device> m_lookup_list;
    public  ArrayList<ScanIp> m_nearby_list;

    private FragmentNearbyDevices mFragmentNearbyDevices;

    private FragmentDeviceDirectory mFragmentDeviceDirectory;
    /**
     * Guards m_nearby_list and m_lookup_list, which are changed from NsdManager callback threads
     * as well as from the activity.
     */
    Object nearby_sync_obj;
    private NsdManager m_serviceDiscoverManager;
    private NsdManager.DiscoveryListener m_discoveryListener;
    /**
     * Set before a start or stop request is made, so repeated calls do not start or stop discovery
     * twice.
     */
    private boolean m_discovering;


    private CommTask m_commTask;


    /**
     * Stops discovery, then starts it again 500 ms later. stopDiscovery clears m_discovering at
     * once, so the delayed startDiscovery is not skipped.
     */
    public void scanNearByDevices(){
        Log.i("LoginActivity","click scan");
        if(m_commTask!=null) {
            m_commTask.start_scan();
        }

        // restart service discovery after a short delay
        stopDiscovery();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                startDiscovery();
            }
        }, 500);


    }

    public void stopDiscovery() {
        if (m_discovering) {
            m_discovering = false;
            try {
                m_serviceDiscoverManager.stopServiceDiscovery(m_discoveryListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void startDiscovery() {
        if (!m_discovering) {
            m_discovering = true;
            try {
                m_serviceDiscoverManager.discoverServices("_novoservice_ext._tcp", NsdManager.PROTOCOL_DNS_SD, m_discoveryListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void initServiceDiscover(){
        m_discovering = false;
        m_serviceDiscoverManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

        // Instantiate a new DiscoveryListener
        m_discoveryListener  = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d("LoginActivity", "onStartDiscoveryFailed");
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d("LoginActivity", "onStartDiscoveryFailed");
            }

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d("LoginActivity", "discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d("LoginActivity", "discovery stopped");
                m_discovering = false;
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d("LoginActivity", "m_discoveryListener onServiceFound: " + service.getServiceName());

                // wait for a moment
                try {
                    // Blocks the discovery callback thread for 50 ms before each resolve.
                    Thread.sleep(50);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                // A new listener is made per service because NsdManager rejects a resolve listener
                // that is still in use.
                NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int  errorCode) {
                        Log.e("LoginActivity", "m_discoveryListener onServiceResolved onResolveFailed");
                    }
                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        InetAddress host = serviceInfo.getHost();
                        String hostAddress = host.getHostAddress();
                        Log.i("LoginActivity", "m_discoveryListener onServiceResolved host:"+host);
                        Log.i("LoginActivity", "m_discoveryListener onServiceResolved serviceName:"+serviceInfo.getServiceName());
                        processDiscoveryItem(serviceInfo, hostAddress);
                    }
                };

                m_serviceDiscoverManager.resolveService(service, resolveListener);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d("LoginActivity", "service lost: " + service.getServiceName());
            }
        };
    }

    private void processDiscoveryItem(NsdServiceInfo serviceInfo, String hostAddress) {

        String serviceName = serviceInfo.getServiceName();
        Log.i("LoginActivity", "m_discoveryListener processDiscoveryItem serviceName:"+serviceName + " hostAddress:"+hostAddress);
        if( !serviceName.startsWith("Novo_")){
            return;
        }

        if( hostAddress == null || hostAddress.length() <= 0 ){
            return;
        }

        // first token is the device name, the rest are "W:<ip>" / "L:<ip>" entries
        String[] items = serviceName.substring(5).split(" ");
        if( items == null || items.length <= 0 ){
            return;
        }

        String deviceName = null;
        ArrayList<String> ips = new ArrayList<String>();
        for(int i=0;i<items.length;i++) {
            if( i==0 ){
                deviceName = items[i];
                continue;
            }

            if( items[i].contains("W:") && items[i].substring(2).equals(hostAddress) ){
                ips.add(items[i].substring(2));
                continue;
            }

            if( items[i].contains("L:") && items[i].substring(2).equals(hostAddress) ){
                ips.add(items[i].substring(2));
                continue;
            }

        }

        Log.i("LoginActivity", "m_discoveryListener processDiscoveryItem deviceName:"+deviceName + " ips size:"+ips.size());

        // Names with no entry matching the resolved address add nothing.
        if( deviceName == null || ips.size() <= 0 ){
            return;
        }

        // The list is created on the first accepted ip. Later ips go through addIpToNearbyList,
        // which removes duplicates.
        synchronized (nearby_sync_obj) {

            for (String ip : ips) {
                Log.i("LoginActivity", "m_discoveryListener processDiscoveryItem ip:"+ip);
                ScanIp scanItem = new ScanIp();
                scanItem.ip = ip;
                scanItem.room = deviceName;

                if (m_nearby_list == null) {
                    m_nearby_list = new ArrayList<ScanIp>();
                    m_nearby_list.add(scanItem);
                } else {
                    addIpToNearbyList(scanItem);
                }

                // Message 1061 is sent for every accepted ip, even when it only updated an
                // existing entry.
                Message msg = new Message();
                msg.what = 1061;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Clears the list in place, so the fragment is handed the same instance it may already hold.
     */
    public void cleanNearByList(){
        synchronized (nearby_sync_obj) {
            if (m_nearby_list != null) {
                m_nearby_list.clear();
                if (mFragmentNearbyDevices != null) {
                    mFragmentNearbyDevices.updateIpList(m_nearby_list);
                }
            }
        }
    }

    public void cleanLookupList(){
        // Uses the same lock as the nearby list.
        synchronized (nearby_sync_obj) {
            if (m_lookup_list != null) {
                m_lookup_list.clear();
                if (mFragmentDeviceDirectory != null) {
                    mFragmentDeviceDirectory.updateIpList(m_lookup_list);
                }
            }
        }
    }

    /**
     * Matches entries by ip only. An existing entry keeps its position and takes the new room
     * name. The caller may already hold the lock, which Java monitors allow to be taken again.
     */
    private void addIpToNearbyList(ScanIp ip) {


        synchronized (nearby_sync_obj) {
            boolean exists = false;
            for (ScanIp item : m_nearby_list) {
                if (item.ip.equals(ip.ip)) {
                    exists = true;
                    item.room = ip.room;
                    break;
                }
            }

            if (!exists) {
                m_nearby_list.add(ip);
            }
        }
    }


}
