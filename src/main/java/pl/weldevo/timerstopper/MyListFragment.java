/*
 * Builds a plain ListView with one line per lap, read from the surface manager of the
 * DetectorManager set beforehand.
 */
package pl.weldevo.timerstopper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every lap with its name and time.
 */
public class MyListFragment extends Fragment {

    private DetectorManager detectorManager;

    public void setDetectorManager(DetectorManager detectorManager) {
        this.detectorManager = detectorManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setDetectorManager must have been called before the view is created, because
        // detectorManager is used unchecked here.
        DetectorSurfaceManager surfaceManager = detectorManager.getDetectorSurfaceManager();
        List<String> laps = new ArrayList<>();
        // The two lists are paired by index, so the values list must be at least as long as the
        // order list; with no laps the list is empty.
        for (int i = 0; i < surfaceManager.getLapStringOrder().size(); i++) {
            laps.add(surfaceManager.getLapStringOrder().get(i) + " " + surfaceManager.getLapStringValues().get(i));
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.drawer_list_item, laps));
        return listView;
    }
}
