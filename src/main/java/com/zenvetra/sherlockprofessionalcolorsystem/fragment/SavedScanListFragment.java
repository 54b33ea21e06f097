/*
 * Lists saved scans loaded from the database and works in one of two modes chosen by
 * isCompareBrowser. In normal browsing, a tap opens the scan's detail and the options menu offers
 * delete-all. In compare mode, a tap sends the scan's Lab values and compareIndex to the host. The
 * host activity must implement SavedScanListFragmentListener, which is checked at attach. Whoever
 * creates the fragment should set both public fields before its view is created, since
 * onViewCreated, onResume and every click read them.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.SavedScanAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SavedScanListFragment extends Fragment {
    private static final String screenName = "Saved Formula List";
    
    //the following are used for displaying your saved scan formulas
    private ListView mListView;
    /**
     * Built over savedScanList, so row positions match list indexes.
     */
    private SavedScanAdapter adapter;
    
    /**
     * Replaced by a fresh database query in every onCreateView, so the list shows current data
     * each time the view is rebuilt.
     */
    private List<SherlockLibrarySample> savedScanList = new ArrayList<>();
    
    //using this fragment as compare browser?
    public Boolean isCompareBrowser = false;
    /**
     * Passed back unchanged with the chosen scan's Lab values, so the host knows which compare
     * slot to fill.
     */
    public int compareIndex = 0;

    Context context;
    SavedScanListFragmentListener mListener;

    

    /**
     * The number is kept in the fragment arguments, which the framework restores when it recreates
     * the fragment.
     */
    public static SavedScanListFragment newInstance(int num){
        Bundle args = new Bundle();
        args.putInt("argsInstance", num);
        SavedScanListFragment fragment = new SavedScanListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach instead of at the
            // first tap.
            mListener = (SavedScanListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SavedScanListFragmentListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = getActivity();
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_saved_scan_list, container, false);
        
        mListView = v.findViewById(R.id.frag_saved_listView);
        
        savedScanList = DatabaseHelper.getInstance(context).getAllSavedScans();
        
        // The adapter gets the application context.
        adapter = new SavedScanAdapter(getActivity().getApplicationContext(), R.layout.saved_scan_row, savedScanList);
       
        if(adapter != null){
            mListView.setAdapter(adapter);
        }
        
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes savedScanList directly because the adapter was built from
                // that same list.
                if(isCompareBrowser){
                    mListener.selectCompareData(savedScanList.get(position).scanLab, compareIndex);
                }
                else{
                    mListener.showSavedScanDetail(savedScanList.get(position)); 
                }
            
                
              
            }
        });

        
        //if not being used as a compare dialog, then show the options menu
        setHasOptionsMenu(!isCompareBrowser);
       
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
                
        if(actionBar != null){
            actionBar.setTitle(getString(R.string.saved_readings));
            // The up arrow appears only in compare mode.
            actionBar.setDisplayHomeAsUpEnabled(isCompareBrowser);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_saved_list_action_items, menu);
        
        MenuItem menuItem = menu.findItem(R.id.saved_action_delete_all);
        SherlockUtils.tintMenuIcon(context, menuItem, R.color.button_enabled);
        
       //Add the delete dialog
       menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
       // Returning true consumes the click, so the host's onOptionsItemSelected does not also
       // handle delete-all.
       menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
           @Override
           public boolean onMenuItemClick(MenuItem item) {
               deleteAllItems();
               return true;
           }
       });  
       
    }

    
    /**
     * Method to delete all items from history list
     */
    private void deleteAllItems() {
        // Nothing is removed unless the user confirms; the negative button only closes the dialog.
        new AlertDialog.Builder(context)
        .setTitle(getString(R.string.delete_confirm))
        .setMessage(getString(R.string.delete_all))
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
                
                // delete the saved image files
                for(int i = 0; i < savedScanList.size(); i++){
                    
                        String imagePath = savedScanList.get(i).imagePath;
                        // Only paths that decode as images are deleted; an empty path or a file
                        // that is not an image is skipped.
                        if(imageFileHasData(imagePath)){
                            File file = new File(imagePath);
                            if(file.exists()){
                                file.delete();
                            }
                        }
                }
                
                // Clears the stored scans, and the adapter is then cleared so the screen matches
                // the empty database.
                DatabaseHelper.getInstance(context).clearAllSavedScans();
                
                // Clear from the adapter and notify.
                adapter.clear();
                adapter.notifyDataSetChanged();
                
                Toast.makeText(context, getString(R.string.delete_all_success), Toast.LENGTH_SHORT).show();
            }
         })
        .setNegativeButton(android.R.string.no, null).show(); 
 
    }
    
    /**
     * Decodes only the image bounds, so no pixels are loaded; outWidth stays above zero only for a
     * readable image, and a missing or undecodable file leaves it at -1, giving false.
     */
    private boolean imageFileHasData(String bitmapPath){

        //see if the file decodes to an image with a width
        if(bitmapPath.isEmpty()){
            return false;
        }
        else{
            BitmapFactory.Options options = new BitmapFactory.Options();
             options.inJustDecodeBounds = true;
             BitmapFactory.decodeFile(bitmapPath, options);
             if(options.outWidth > 0){
                 //has something returned here
                 return true;
             }
             else{
                 return false;
             }
        }
    }


    /**
     * The host implements this to open a scan's detail in browse mode or to take Lab values for a
     * compare slot.
     */
    public interface SavedScanListFragmentListener {
          public void showSavedScanDetail(SherlockLibrarySample scan);
          public void selectCompareData(double [] scanLab, int compareIdx);
    }


}
