/*
 * Shows a fixed help screen for taking a color reading. It has three hint rows, built from one
 * shared row layout, labelled good, acceptable and poor and tinted green, amber and red. A button
 * hands a web address to an external viewer to play a demo. onResume sets the action bar title and
 * up arrow each time the screen comes back to the foreground.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

public class ReadingProcedureFragment extends Fragment{
	
    private static final String screenName = "Color Reading Procedure";
    Context context;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // onCreateView uses this context to resolve colors, so it relies on onCreate having run
        // first.
        context = getActivity();

    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reading_procedure, container, false);
        RelativeLayout goodHint = v.findViewById(R.id.good_match_hint);
        RelativeLayout acceptableHint = v.findViewById(R.id.acceptable_match_hint);
        RelativeLayout poorHint = v.findViewById(R.id.poor_match_hint);
        Button videoBtn = v.findViewById(R.id.demo_button);
        

        // All three rows include the same layout and so share child ids; each lookup is limited to
        // its own row to get that row's placeholder.
        final TextView goodText = goodHint.findViewById(R.id.hint_placeholder);
        final TextView okayText = acceptableHint.findViewById(R.id.hint_placeholder);
        final TextView poorText = poorHint.findViewById(R.id.hint_placeholder);
        
        goodText.setText(getString(R.string.good_match));
        okayText.setText(getString(R.string.acceptable_match));
        poorText.setText(getString(R.string.poor_match));

        final  ImageView goodImage = goodHint.findViewById(R.id.image_placeholder);
        final ImageView okayImage = acceptableHint.findViewById(R.id.image_placeholder);
        final ImageView poorImage = poorHint.findViewById(R.id.image_placeholder);
        
        // The tint recolors the same placeholder icon for each row, so one drawable can show all
        // three match levels.
        goodImage.setColorFilter(ContextCompat.getColor(context, R.color.stoplightGreen));
        okayImage.setColorFilter(ContextCompat.getColor(context, R.color.stoplightAmber));
        poorImage.setColorFilter(ContextCompat.getColor(context, R.color.stoplightRed));
        
        videoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web address lets the system pick an installed app to open it,
                // so the video plays outside this app.
                Intent intent = new Intent(Intent.ACTION_VIEW); 
                intent.setData(Uri.parse("https://drive.google.com/file/d/0B6EaI6Emrt1IWU9qeGdYdUpUNVk/view?usp=sharing")); 
                startActivity(intent);
                
            }
        });
        
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The cast needs an AppCompatActivity host; when no support action bar is present, the
        // title setup is skipped.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
                
        if(actionBar != null){
            actionBar.setTitle(getString(R.string.scan_procedure));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
    }
}
