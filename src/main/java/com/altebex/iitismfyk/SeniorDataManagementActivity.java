/*
 * Keeps a list of senior profiles in a private text file and shows it in a ListView that the user
 * can sort, inspect, add to and delete from. Each record in the file is a run of "Field: value"
 * lines closed by the EOF marker line. LoadList reads the file off the main thread through
 * readSnrFile into DataList, and then onPostExecute points FilteredDataList at that same list and
 * calls setTheAdapter to bind a new SeniorListAdapter. Tapping a row sets selectedItemData, which
 * the delete and details buttons need. Deleting rewrites the whole file without that profile and
 * then reloads. Adding happens in another activity, and returning from it also reloads.
 */
package com.altebex.iitismfyk;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeniorDataManagementActivity extends AppCompatActivity {

    private    ListView mListView;
    /**
     * Profiles parsed from the file. Each load replaces it with a fresh list before reading.
     */
    private     List<SnrProfile> DataList;
    /**
     * The list the adapter shows. After every load it is the same object as DataList, so sorting
     * it also reorders DataList.
     */
    private     List<SnrProfile> FilteredDataList;
    LoadList loadSnrList;

    SeniorListAdapter mydblistAdapter;
    ProgressBar progressBar;
    Runnable refresh_run;

    Button btn_add,btn_filter,btn_remove,btn_details;
    /**
     * Write modes for WriteToPrivateFile. OVERWRITE truncates the file and APPEND adds to its end.
     */
    final   int APPEND=1,OVERWRITE=2;
    final String filename="SeniorDataFile.txt";
    /**
     * Used as the request code for the add screen. onActivityResult matches on it.
     */
    private static final int RESULT_DONE_SAVING=0;
    /**
     * Closing line of every record. readSnrFile splits it at the colon into "[END]" and
     * "[SeniorData]" and only then stores the fields gathered so far.
     */
    private static final String EOF = "[END]:[SeniorData]" ;
    /**
     * The order of these entries must match switch cases 0, 1 and 2 in ChooseFilterDialog.
     */
    CharSequence DialgRadioValues [] = {" Year ", " Place "," Branch "};

    SnrProfile  selectedItemData;
    AlertDialog alertDialog1;
    /**
     * Chooses the sort key. The comparator treats any value other than PLACE_FILTER and
     * BRANCH_FILTER as year.
     */
    String filterField="YEAR";
    /**
     * Set to true on the first row tap. The delete and details buttons show a prompt instead while
     * it is false, because selectedItemData is still null then.
     */
    boolean any_item_is_selected=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the screen content from a layout resource.
        // The resource will be inflated, adding all top-level views to the screen.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.snr_listpopulate_layout);
        DataList       = new ArrayList<SnrProfile>();
        FilteredDataList = new ArrayList<SnrProfile>();

        mListView   =   (ListView) findViewById(R.id.listView);
        progressBar =   (ProgressBar) findViewById(R.id.loadprogressbar);
        btn_filter  =   (Button) findViewById(R.id.btn_filter);
        btn_add     =   (Button) findViewById(R.id.btn_add);
        btn_remove  =   (Button) findViewById(R.id.btn_remove);
        btn_details =   (Button) findViewById(R.id.btn_view);

        // The adapter does not exist yet at this point. It is first created in
        // LoadList.onPostExecute via setTheAdapter.
        loadSnrList = new LoadList();
        loadSnrList.execute();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
               // The adapter shows FilteredDataList, so the tapped position indexes the entry
               // shown, even after sorting.
               selectedItemData =  FilteredDataList.get(position);
                any_item_is_selected=true;

                // Clears the highlight from every visible row before highlighting the tapped one,
                // so only one row looks selected.
                makeItemNormal();
                makeItemSelected(view);


            }
        });

        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ChooseFilterDialog();
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SeniorDataManagementActivity.this,AddSeniorDatabse.class);
                // resultCode is not checked on return, so the list reloads whether or not anything
                // was saved.
                startActivityForResult(intent,RESULT_DONE_SAVING);
            }
        });

        btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(any_item_is_selected){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SeniorDataManagementActivity.this);
                    builder.setTitle("You are about to Delete !");
                    builder.setMessage(new FirebaseListPopulate().makePartBold("Confirm deleting: "+selectedItemData.name+"\n This action cannot be undone!",selectedItemData.name));
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // remove rewrites the file and starts a reload. The calls
                                    // below only redraw the current adapter until that reload
                                    // binds a new one.
                                    remove(selectedItemData);
                                    mydblistAdapter.notifyDataSetChanged();
                                    mListView.invalidateViews();
                                    mListView.refreshDrawableState();
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(SeniorDataManagementActivity.this, "Phew !", Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            });

                    builder.show();
                }
                else
                { AlertDialog.Builder builder = new AlertDialog.Builder(SeniorDataManagementActivity.this);
                    builder.setTitle("Choose to Delete !");
                    builder.setMessage("Please Choose a Contact to Remove");
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }
                            });
                    builder.show();

                }
            }
        });

        btn_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(any_item_is_selected){

                    showDialog();
                }
                else
                { AlertDialog.Builder builder = new AlertDialog.Builder(SeniorDataManagementActivity.this);
                    builder.setTitle("Choose to View !");
                    builder.setMessage("Please Choose a Contact to View Details");
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }
                            });
                    builder.show();

                }
            }
        });

    }


    /**
     * Binds a new adapter over FilteredDataList. It is called after each load and after each sort.
     * When the list is empty, it appends a sample record and starts another LoadList, whose
     * onPostExecute calls back here with one entry. For example, a first run with no file goes
     * empty, then sample, then shows one row.
     */
    private void setTheAdapter(){
        // With no saved entries, seed the file with a sample entry and reload
        if(DataList.size()==0){
            // The record must end with EOF or readSnrFile will not keep it. Field order does not
            // matter because the parser matches on field names.
            String DataString="\nName: Sample Senior"+"\nPlace: Allahabad"+"\nBranch: Electronics and Instrumentation"+"\nMobile: -mail me if needed-"+"\nRemarks:senior@mail.example"+"\nImageReference:"+"\nYear:-Some Year-"+"\n"+EOF  ;
            try {
                WriteToPrivateFile(filename,DataString,APPEND);
            } catch (IOException e) {
            }

            new LoadList().execute();
        }

        // Still built over the current list, even when it is empty. The reload started above
        // replaces it.
        mydblistAdapter = new SeniorListAdapter( this, FilteredDataList );
        mListView.setAdapter(mydblistAdapter);

    }


    /**
     * Fills DataList from the file line by line and returns an empty string on every path, so
     * callers use DataList, not the return value. A missing file or a read error just leaves
     * DataList as cleared or partly filled.
     */
    public  String readSnrFile(Context context)  {
        FileInputStream fis ;
        try {


            fis = context.openFileInput(filename);


            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line = "";
            String[] temptokens ;
            // These values are not reset after a record is stored. A field absent from a later
            // record keeps the previous record's value, or "#" for the first record.
            String temp_name="#",temp_place="#",temp_branch="#",temp_mob="#",temp_rem="#",temp_imgref="#",temp_year="#";

            // Cleared first so that a reload does not duplicate records.
            DataList.clear();

            while ((line = bufferedReader.readLine()) != null) {


                // The limit of 2 splits only at the first colon and keeps the space after it. For
                // example, "Name: A: B" gives field "Name" and value " A: B". Lines with no colon
                // keep field "#", which matches no branch, so blank lines are skipped.
                temptokens = line.split(":", 2);
                String temp_field = "#", temp_value = "#";
                if (temptokens.length == 2) {
                    temp_field = temptokens[0];
                    temp_value = temptokens[1];
                }
                if (temp_field.equalsIgnoreCase("name")) {
                    temp_name = temp_value;
                } else if (temp_field.equalsIgnoreCase("place")) {
                    temp_place = temp_value;
                } else if (temp_field.equalsIgnoreCase("branch")) {
                    temp_branch = temp_value;
                } else if (temp_field.equalsIgnoreCase("mobile")) {
                    temp_mob = temp_value;
                } else if (temp_field.equalsIgnoreCase("remarks")) {
                    temp_rem = temp_value;
                } else if (temp_field.equalsIgnoreCase("ImageReference")) {
                    temp_imgref = temp_value;
                } else if (temp_field.equalsIgnoreCase("Year")) {
                    temp_year = temp_value;
                } else if (temp_field.equalsIgnoreCase("[END]")) {
                    if(temp_value.equalsIgnoreCase("[SeniorData]")){
                        SnrProfile snrdata  =new SnrProfile(temp_name,temp_place,temp_branch,temp_mob,temp_rem,temp_imgref,temp_year);
                        DataList.add(snrdata)   ;
                    }

                }


            }
            // Reached only when reading finishes without an exception.
            bufferedReader.close();


        }
        catch(FileNotFoundException | UnsupportedEncodingException e){
            return "";
        }
        catch(IOException e){
            return "";
        }
        return "";

    }

    /**
     * Shows the three sort choices with none preselected. A pick sets filterField, updates the
     * label, sorts FilteredDataList, rebinds the adapter and closes the dialog. alertDialog1 is
     * assigned below before the dialog is shown, so it is set by the time a click arrives.
     */
    public void ChooseFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SeniorDataManagementActivity.this);

        builder.setTitle("Sort List By: ");
        builder.setSingleChoiceItems(DialgRadioValues, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                TextView infotxt=(TextView) findViewById(R.id.rdmtxt);

                switch (item) {
                    case 0:
                        filterField = "YEAR";
                        infotxt.setText("List Sorted By Year");

                        break;

                    case 1:
                        filterField = "PLACE_FILTER";
                        infotxt.setText("List Sorted By Place");
                        break;

                    case 2:
                        filterField = "BRANCH_FILTER";
                        infotxt.setText("List Sorted By Branch");

                        break;

                }

                Collections.sort(FilteredDataList, new Comparator<SnrProfile>() {
                    @Override
                    public int compare(final SnrProfile obj1, final SnrProfile obj2) {
                        // Compares obj2 to obj1, so the order is descending. For example, years "
                        // 2019" and " 2021" sort as 2021 first, and places "Agra" and "Pune" sort
                        // as Pune first.
                        int retint= (filterField.equalsIgnoreCase("PLACE_FILTER"))?(obj2.place.compareToIgnoreCase(obj1.place)):((filterField.equalsIgnoreCase("BRANCH_FILTER"))?(obj2.branch.compareToIgnoreCase(obj1.branch)):(obj2.yr.compareToIgnoreCase(obj1.yr)));
                        return  retint;

                    }
                });
                setTheAdapter();
                alertDialog1.dismiss();

            }
        });


        alertDialog1 = builder.create();
        alertDialog1.show();
    }

    /**
     * Any mode other than OVERWRITE or APPEND writes nothing. Every exception is caught and
     * printed here, so the IOException handlers in callers do not receive write failures.
     */
    void WriteToPrivateFile(String Filename, String File_Contents, int mode) throws IOException {
        try {

            if (mode == OVERWRITE) {
                FileOutputStream outputStream;
                outputStream = openFileOutput(Filename, Context.MODE_PRIVATE);
                outputStream.write(File_Contents.getBytes());
                outputStream.close();
            } else if (mode == APPEND) {
                FileOutputStream outputStream;
                outputStream = openFileOutput(Filename, Context.MODE_APPEND);
                outputStream.write(File_Contents.getBytes());
                outputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Truncates the file and then appends every profile except snr. The match uses object
     * identity, so only that exact instance is dropped and an identical copy stays. For example,
     * with three profiles and the second removed, the file ends up holding the first and third in
     * their current list order.
     */
    void remove(SnrProfile snr){
        try {
            WriteToPrivateFile(filename,"",OVERWRITE);
        } catch (IOException e) {
            Toast.makeText(SeniorDataManagementActivity.this, "Unexpected Error !", Toast.LENGTH_SHORT).show();
        }
        SnrProfile snrProfile;
        for(int i=0;i<DataList.size();i++){
             snrProfile = DataList.get(i);
             if(snr != snrProfile){

                 try {
                     String DataString="\nYear: "+ snrProfile.yr+ "\nName: "+ snrProfile.name+"\nPlace: "+ snrProfile.place+"\nBranch: "+ snrProfile.branch+"\nMobile: "+ snrProfile.mobile+ "\nRemarks:"+ snrProfile.rem+ "\nImageReference:"+ snrProfile.imgref+"\n"+EOF  ;
                     WriteToPrivateFile(filename,DataString,APPEND);
                 } catch (IOException e) {
                     Toast.makeText(SeniorDataManagementActivity.this, "Error Writing File !", Toast.LENGTH_SHORT).show();

                 }

             }
         }


        // Rebuilds DataList from the rewritten file. The notify below only affects the adapter
        // that is current until the reload binds a new one.
        LoadList ll = new LoadList();
        ll.execute();

        mydblistAdapter.notifyDataSetChanged();
        Toast.makeText(SeniorDataManagementActivity.this, "Delete Successful !", Toast.LENGTH_SHORT).show();
    }
    void makeItemSelected(final View view){

        view.setBackgroundResource(R.drawable.shadow_for_list_item_selected);
    }
    /**
     * Walks only the child views currently attached to the ListView, which are the visible rows.
     */
    void makeItemNormal(){
        for(int i=0;i<mListView.getChildCount();i++) {
            View v =mListView.getChildAt(i);
            v.setBackgroundResource(R.drawable.shadow_for_list_item);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_DONE_SAVING:{

                // Reloads after any return from the add screen, so a newly saved profile appears.
                LoadList ll = new LoadList();
                ll.execute();
                mydblistAdapter.notifyDataSetChanged();

            }

        }

    }
    void showDialog() {

        // Uses the framework DialogFragment, so it is shown with getFragmentManager rather than a
        // support manager.
        DialogFragment newFragment =    ViewSeniorDetails.newInstance(selectedItemData);
        newFragment.show(getFragmentManager(), "Dialog TAG");
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and touch the views. doInBackground
     * only reads the file.
     */
    class LoadList extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... f_url) {

            try {

                // A copy is read into, so the list that the adapter shows is not changed off the
                // main thread; onPostExecute shows the new one.
                DataList = new ArrayList<SnrProfile>(DataList);
                readSnrFile(getApplicationContext());
            }
            catch (Exception e) {
                // Any failure during loading logs the message and closes the screen.
                Log.e("Error: ", e.getMessage());
                finish();

            }
            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage

            if (Build.VERSION.SDK_INT >= 24) {
                progressBar.setProgress(Integer.parseInt(progress[0]), true);
            } else {
                progressBar.setProgress(Integer.parseInt(progress[0]));
            }
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Shares the loaded list rather than copying it, so later sorts and removals index the
            // same objects.
            FilteredDataList=DataList;
            setTheAdapter();
            progressBar.setVisibility(View.GONE);



        }

    }

}
