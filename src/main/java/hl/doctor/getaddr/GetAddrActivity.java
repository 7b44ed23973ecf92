package hl.doctor.getaddr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.services.AmapServ;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Address picker. Lists the addresses of the location fixes AmapServ reports while the screen is
 * open, newest first, starting with the latest one. Tapping an address returns RESULT_OK with
 * "getaddr" and its coordinates under both names the callers read ("latitude"/"longitude" and
 * "lat"/"lon"); the return control and Back give RESULT_CANCELED without data.
 */
public class GetAddrActivity extends BaseActivity {

    private static Logger logger = Logger.getLogger(GetAddrActivity.class);

    private List<GetAddrData> addrList = new ArrayList<>();
    private GetAddrAdapter getAddrAdapter;
    private LocationBroadcastReceiver locationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getaddr);

        initViews();
        addLatestAddress();

        locationBroadcastReceiver = new LocationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.location.changed");
        ContextCompat.registerReceiver(this, locationBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(locationBroadcastReceiver);
    }

    private void initViews() {
        LinearLayout imageBack = findViewById(R.id.getaddr_return);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.getaddr_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        getAddrAdapter = new GetAddrAdapter(addrList, new GetAddrInterface() {
            @Override
            public void click_show(double lat, double lon, String addr) {
                Intent data = new Intent();
                data.putExtra("getaddr", addr);
                data.putExtra("latitude", lat);
                data.putExtra("longitude", lon);
                data.putExtra("lat", lat);
                data.putExtra("lon", lon);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        recyclerView.setAdapter(getAddrAdapter);
    }

    /**
     * Adds AmapServ's latest fix at the top unless its address is empty or already listed. Before
     * the first fix only the loading footer shows.
     */
    private void addLatestAddress() {
        String address = AmapServ.latest_address;
        LatLng latLng = AmapServ.latest_latlon;
        if (latLng == null || TextUtils.isEmpty(address)) {
            return;
        }
        for (GetAddrData getAddrData : addrList) {
            if (getAddrData.addr.equals(address)) {
                return;
            }
        }
        GetAddrData getAddrData = new GetAddrData();
        getAddrData.addr = address;
        getAddrData.lat = latLng.latitude;
        getAddrData.lon = latLng.longitude;
        addrList.add(0, getAddrData);
        logger.warn("getaddr:" + address);
        getAddrAdapter.notifyDataSetChanged();
    }

    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            addLatestAddress();
        }
    }
}
