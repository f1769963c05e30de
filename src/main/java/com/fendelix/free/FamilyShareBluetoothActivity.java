/*
 * Keeps a single list, devicesList, behind the ListView. Bonded devices are added when scanning
 * starts, and devices reported by discovery are appended by the broadcast receiver, which also
 * records them in devicesOnline so their rows show an online icon. If Bluetooth is off, the user
 * is asked to enable it first and scanning waits for that result. Tapping a row runs connect on a
 * new thread, which posts the outcome back to the UI thread as a toast.
 */
package com.fendelix.free;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Lists bonded and discovered Bluetooth devices and opens an RFCOMM connection to the one tapped,
 * reports whether it connected and closes it.
 */
public class FamilyShareBluetoothActivity extends Activity {

	BluetoothAdapter bluetoothAdapter = null;
	final List<BluetoothDevice> devicesList = new ArrayList<BluetoothDevice>();
	ArrayAdapter<BluetoothDevice> listAdapter = null;
	/**
	 * Devices reported during this activity's discovery; bonded devices not found nearby stay out
	 * of it and get no online icon.
	 */
	Set<BluetoothDevice> devicesOnline = new HashSet<BluetoothDevice>();
	
	/**
	 * Called once per discovered device; the set ignores repeats, and a device already listed,
	 * such as a bonded one, only causes a redraw so its online icon appears.
	 */
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                //bluetooth device found
            	BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	Log.e("FendeLix","#### :) " + device.getName());

            	// avoid duplicates
            	devicesOnline.add(device);
				if (!devicesList.contains(device)) {
					devicesList.add(device);
					listAdapter.notifyDataSetChanged();
				}
				else {
					ListView vlDevices = (ListView) findViewById(R.id.devices_listview);
					vlDevices.invalidateViews();
					vlDevices.postInvalidate();
				}
            }
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init customizations
		boolean fine = CustomActivity.onCreateCustom(this, R.layout.family_share_bluetooth,"",R.drawable.tree_file,getIntent().getStringExtra("FamilyName"));
		if (!fine)
			return;
		init();
	}
	
	@Override
	protected void onPause() {
	    CustomActivity.onPauseCustom(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
	    CustomActivity.onResumeCustom(this); 
		super.onResume();
	}
	
	void init() {

		// get a handle on the default bluetooth device
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// define list adapter
		listAdapter = new ArrayAdapter<BluetoothDevice>(this,R.layout.members_item_extra,devicesList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				// Rows are recycled, so every view is set on each call, including clearing icons
				// that do not apply to this device.
				if (convertView == null){
					row = getLayoutInflater().inflate(R.layout.members_item_extra, null);
				} else {
					row = convertView;
				}
				BluetoothDevice device = devicesList.get(position);
				if (device != null) {
					
					// line 1: name
					TextView tv = (TextView) row.findViewById(R.id.label);
					
					// line 2: bluetooth address
					TextView birthText = (TextView) row.findViewById(R.id.birth_text);
					
					tv.setText(device.getName());
					birthText.setText(device.getAddress());

					// online?
					ImageView ivExtra1 = (ImageView) row.findViewById(R.id.extra);
					if (devicesOnline.contains(device))
						ivExtra1.setImageResource(R.drawable.online);
					else
						ivExtra1.setImageDrawable(null);
					
					// device type
					ImageView ivExtra2 = (ImageView) row.findViewById(R.id.extra2);
					// Only the phone and computer major classes get a type icon; every other class
					// shows none.
					int majorClass = device.getBluetoothClass().getMajorDeviceClass();
			        if (majorClass == BluetoothClass.Device.Major.PHONE)
			        	ivExtra2.setImageResource(R.drawable.phone);
			        else if (majorClass == BluetoothClass.Device.Major.COMPUTER)
			        	ivExtra2.setImageResource(R.drawable.laptop);
			        else
			        	ivExtra2.setImageDrawable(null);
				};
	            
				return row;
			}
		};
		ListView vlDevices = (ListView) findViewById(R.id.devices_listview);
		vlDevices.setAdapter(listAdapter);
		vlDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	
            	// arg2 is the tapped position in devicesList.
            	final BluetoothDevice device = devicesList.get(arg2);
            	
            	// connect off the UI thread, as connect() blocks until it succeeds or fails
            	new Thread(new Runnable() {
            		public void run() {
            			connect(device);
            		}
            	}).start();
            }
        });
		
		// check if bluetooth supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "No BT adapter", Toast.LENGTH_LONG).show();
		} else {
			
			// check if bluetooth enabled
			if (!bluetoothAdapter.isEnabled()) {
		        Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        // Request code 1 is answered in onActivityResult, which scans only if the user
		        // enabled Bluetooth.
		        startActivityForResult(enableBt, 1);
			}
			else
				scanDevices();
		}
		
	}
	
	/**
	 * Close failures are only logged, since connect has already decided its result by then.
	 */
	private void closeSocket(BluetoothSocket nOpenSocket)
	{
	    try
	    {
	        nOpenSocket.close();
	        Log.d("FendeLix", "SocketClosed");
	    }
	    catch (IOException ex)
	    {
	        Log.d("FendeLix", "CouldNotCloseSocket");
	    }

	}
	
	/**
	 * Opens an RFCOMM socket to the fixed service UUID, closes it straight away whether or not it
	 * connected, and only reports the outcome; it runs on the thread started by the row click.
	 */
	void connect(BluetoothDevice device) {

		boolean connected = false;
		BluetoothSocket mBluetoothSocket = null;
		try {
			mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			// Discovery is cancelled before connecting because an active scan slows connection
			// attempts.
			bluetoothAdapter.cancelDiscovery();
			mBluetoothSocket.connect();
			connected = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mBluetoothSocket != null)
			closeSocket(mBluetoothSocket);

		final boolean shown = connected;
		// This method runs on a worker thread, and toasts must be shown on the UI thread, so the
		// toast is posted with runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FamilyShareBluetoothActivity.this, shown?"Connected!":"Connection Error!", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Called only when Bluetooth is available: from init when it is already on, or from
	 * onActivityResult once it has been enabled.
	 */
	void scanDevices() {
		
		// populate list
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
		// list devices
		devicesList.addAll(devices);
		listAdapter.notifyDataSetChanged();

		// A scan already in progress is cancelled so that startDiscovery begins a fresh one.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		
		bluetoothAdapter.enable();
		bluetoothAdapter.startDiscovery();
		// The receiver is registered only here, so it is never registered when no adapter exists
		// or Bluetooth stays off.
		registerReceiver(bReceiver, new IntentFilter( BluetoothDevice.ACTION_FOUND));
	}
	
	@Override
    protected void onDestroy() {
        try {
            unregisterReceiver(bReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered
        }
        super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case 1:
				// did it enable?
				if (bluetoothAdapter.isEnabled()) {
					Log.e("FendeLix","#### enabled");
					scanDevices();
				} else {
					Log.e("FendeLix","#### disabled");
				}
				
				break;
				
			default: break;
		}
	}
}
