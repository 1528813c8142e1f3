/*
 * Builds the server picker again on every view creation from a hard-coded host array. Each string
 * is wrapped in a ServersItem in array order, so a clicked list position indexes straight into
 * serversNames. A tap stores that host under the server-host configuration key before the restart
 * calls run.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.adapter.ServersListAdapter;
import com.zalrebex.project.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.items.ServersItem;
import com.zalrebex.project.screens.BaseScreen;

import java.util.ArrayList;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Lists a fixed set of server host names. Choosing a row makes it the server, restarts the connection
 * and leaves the screen.
 */
public class ServerFragment extends BaseScreen {
    private static final String TAG = ServerFragment.class.getCanonicalName();
    private ListView serversList;
    /**
     * Kept in the same order as the adapter's rows; the click listener looks up a host by position
     * here.
     */
    private ArrayList<ServersItem> serversNames;
    /**
     * A single field that is reassigned for every host; each pass adds a new instance, so the list
     * entries stay distinct.
     */
    private ServersItem item;
    private ServersListAdapter serversListAdapter;

    public ServerFragment() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.ABOUT_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutRes.server_list_fragment, container, false);
        serversList = (ListView) v.findViewById(IdRes.server_list);
        serversListAdapter = new ServersListAdapter(getActivity());
        serversList.setAdapter(serversListAdapter);
        // Recreated each time the view is built, so returning to the screen never appends
        // duplicate hosts.
        serversNames = new ArrayList<>();
        String[] array = new String[]{"127.0.0.1", "192.168.0.135", "zms-us1.backend.example", "vzgo.backend.example", "smstest.backend.example",
                "relay.example", "zvc7.backend.example", "zvx1.voice.example", "zvx2.voice.example", "203.0.113.1",
                "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6",
                "203.0.113.7", "aws0.backend.example", "aws.backend.example", "aws1.backend.example", "aws2.backend.example",
                "aws3.backend.example", "aws4.backend.example", "aws5.backend.example", "aws6.backend.example", "aws7.backend.example",
                "aws8.backend.example", "aws9.backend.example", "aws10.backend.example"};

        for (String a : array) {
            item = new ServersItem();
            item.setServerName(a);
            serversNames.add(item);
        }

        // The list is handed to the adapter first, and only then is the adapter told to refresh
        // the rows.
        serversListAdapter.update(serversNames);
        serversListAdapter.notifyDataSetChanged();

        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped host becomes the chosen server; then engine stop, signaling start, back.
                ZangiConfigurationService.INSTANCE.putString(Constants.SERVER_HOST, serversNames.get(position).getServerName(), true);
                // The new host is already saved when these calls run, so any restart step that
                // reads the setting sees the new value.
                Engine.getInstance().stop();
                SignalingService.INSTANCE.start();
                back();
            }
        });

        return v;

    }
}
