/*
 * Lists startup apps, taken from Util.getStartupAppsList(context, true), in a ListView with a
 * header row and a footer that cannot be selected. onCreateView first records the names of running
 * processes, then fills startupList, and only then builds the adapter over that list. The order
 * matters because the adapter keeps the list object it was given. Each row shows the app name, a
 * "yes" when a process has the same name as the package, and an icon loaded off the UI thread
 * through the shared MainActivity.drawableLruCache. Tapping a row other than the header opens a
 * popup menu to show app info, uninstall the app or force-stop it.
 */
package info.selmevia.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StartupFragment extends Fragment {
	
	/**
	 * This is replaced in onCreateView; the adapter's backing list is whatever object this field
	 * holds when the adapter is constructed.
	 */
	List<StartupData> startupList = new ArrayList<StartupData>();
    private StartupListAdapter adapter;
    ListView listView;
    
    private View headerView;
    private View rootView;
    private TextView emptyView;
    /**
     * Keys are process names, and getView looks up package names in it, so an app counts as
     * running only when one of its processes has exactly its package name.
     */
    private Hashtable<String, Boolean> runningPackages = new Hashtable<String, Boolean>();
    
    Context context;
    
    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static StartupFragment newInstance()  
	    {  
	        
	        StartupFragment f = new StartupFragment();  
	  
	        Bundle args = new Bundle();  
	        f.setArguments(args);  	  
	        
	        return f;  
	    }  
  
	    @Override  
	    public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	  
	        
	    }  
	    
	    
	    @Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			
			context = getActivity();
			
			// Inflate the layout.
	        rootView = inflater.inflate(R.layout.fragment_startup, container, false);	        
	        
	        headerView = inflater.inflate(R.layout.startup_list_row_header, null);
	        
	        
	        // Running processes
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);            
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            
            // This takes a snapshot each time the view is created; the running marks are not
            // refreshed afterwards.
            runningPackages.clear();
            for(int i = 0; i < procInfos.size(); i++)
            {
             String processName = procInfos.get(i).processName;
             runningPackages.put(processName, true);
            }
	        
            // Its return value is discarded; it is only called before the startup list is built.
            Util.getInstalledAppsData(context);
	        
            startupList = Util.getStartupAppsList(context,true);
            
            // list
            emptyView = (TextView) rootView.findViewById(R.id.emptyView);
            listView = (ListView) rootView.findViewById(R.id.lvStartup);       
            
	        // When the adapter reports zero rows, the ListView shows emptyView instead.
	        listView.setEmptyView(emptyView);
	        // The header becomes position 0, which shifts every data row down by one in click
	        // positions.
	        listView.addHeaderView(headerView);
	        
	        // add footer
	        View footer = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
            // Passing false makes the footer row not selectable, so taps on it are ignored.
            listView.addFooterView(footer, null, false);
            
            // adapter
            adapter = new StartupListAdapter(context, R.layout.startup_list_row);
            listView.setAdapter(adapter);
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick (AdapterView<?> parent, final View view, final int position, long id) {
	            	
	            	// Click positions count the header row, so position 0 is the header and gets
	            	// no menu.
	            	if(listView.getHeaderViewsCount() == 1)
	            	{
	            		if(position == 0) return;
	            	}
	            	
	            	PopupMenu popupMenu = new PopupMenu(context,view);
	            	
	            	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
	            	{
	            	    @Override
	            	    public boolean onMenuItemClick(MenuItem item) {
	            	    	try
	            	    	{
	            	    		// Converts the list position to an index into startupList; for
	            	    		// example, a tap at position 3 with one header maps to
	            	    		// startupList.get(2).
	            	    		int pos = position;
	            	    		// skip the header row
	            	    		if(listView.getHeaderViewsCount() == 1)
	                        	{
	                        		pos--;
	                        	}
	            	    		
		            	    	StartupData entry = startupList.get(pos);
		            	    	String packageName = entry.packageName;
		            	    	
		            	    	switch (item.getItemId()) {
			            	    	
			            	           case R.id.action_app_info: 		
			            	        	   Util.showAppInfo(context,packageName);
			            	        	   break;
			            	        	   
			            	           case R.id.action_app_uninstall:
			            	        	   Util.uninstallApp(context,packageName);
			            	        	   
			            	        	   break;		            	           
			            	            
			            	           case R.id.action_app_force_close:  
			            	        	   Util.forceStop(context,packageName);   
			            	        	   break;
			            	            
			            	    }
	            	    	}
	            	    	catch (Exception e) {
								e.printStackTrace();
								return true;
							}
	            	        return false;
	            	    }
	            	});
	            	android.view.MenuInflater menuInflater = popupMenu.getMenuInflater();
	            	menuInflater.inflate(R.menu.popup_apps, popupMenu.getMenu());
	            	
	            	popupMenu.show();
	                
	            }   
        	});
	        
			return rootView;
		} 


	/**
	 * This adapter always inflates startup_list_row and reads startupList directly in both getView
	 * and getCount.
	 */
	final class StartupListAdapter extends ArrayAdapter<StartupData> {
		
		Context context;
		private int layoutResId;
		
		
		public StartupListAdapter(Context context, int resource) {
	        // The fragment's current startupList is handed to ArrayAdapter as its backing list.
	        super(context, R.layout.startup_list_row, startupList);
	        this.context = context;
	        this.layoutResId = R.layout.startup_list_row;
	        
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        StartupRowHolder holder = null;
	 
	        // New rows get a holder stored in their tag; recycled rows reuse that holder, so
	        // findViewById runs once per row view.
	        if(convertView == null)
	        {	            
	            convertView = View.inflate(getContext(), layoutResId, null);
	            
	            holder = new StartupRowHolder(convertView);
	            
	            convertView.setTag(holder);
	            
	        }
	        else
	        {
	            holder = (StartupRowHolder)convertView.getTag();
	        }
	 
	        StartupData entry = startupList.get(position);
	        
	        // A null result means no app info was found, and the row then falls back to the raw
	        // package name and a generic icon.
	        AppBasicInfo app = Util.getAppBasicInfoWithoutIcon(context, entry.packageName);
	        
	        // This records which package the row now shows, so the icon task can later tell
	        // whether the row was rebound in the meantime.
	        holder.packageName = entry.packageName;
	        
	        if(app != null)
	        {
	        	holder.nameView.setText(app.appname);
	        	try
	         	   {	 	 
	         	 		final StartupListAdapter adapterFinal = this;
	         	 		
	         	 		// The holder is wrapped in an array because it is passed to the task's
	         	 		// varargs parameter.
	         	 		final StartupRowHolder[] holderArray = {holder};
	         	 		
	         	 		// load the icon in the background, using the shared cache
	         	 		new AsyncTask<StartupRowHolder, Void, Void>() {
	         	 			
	         	 			// These fields carry the result from doInBackground to onPostExecute;
	         	 			// holder stays null if the work was skipped.
	         	 			Drawable icon = null;   
	         	 			String packageName = "";
	         	 			StartupRowHolder holder = null;
	         	 			
	                        
	         	 			@Override
	         	 			protected void onPreExecute() {		         	 				
	         	 				super.onPreExecute();
	         	 			}
	         	 			 
	                        @Override
	                         protected Void doInBackground(StartupRowHolder... params)
	                         {   
	                 			try
	                 			{
	             	                // The lookup is skipped when the hosting activity is gone or
	             	                // finishing, which leaves holder null so onPostExecute returns
	             	                // early.
	             	                if(adapterFinal.getFragment().getActivity() != null)
	                 				{	
	                 					if(!adapterFinal.getFragment().getActivity().isFinishing())
	                 					{	
	                 						holder = params[0];
	                     					packageName = holder.packageName;	                     				
	                     					
	                     					// A cache hit is reused as is; on a miss the icon is
	                     					// loaded and cached only if it is non-null, so a
	                     					// missing icon is retried on the next bind.
	                     					if(MainActivity.drawableLruCache.get(packageName) != null)
	                     					{
	                     						icon = MainActivity.drawableLruCache.get(packageName);
	                     					}
	                     					else
	                     					{
	                     						icon = Util.getAppIcon(adapterFinal.context, packageName);
	                     						
	                     						if(icon != null)
	                     						{
	                     							MainActivity.drawableLruCache.put(packageName, icon);
	                     						}
	                     					}	                     				
	                     				
	                 					} 
	                     				
	                 				}
	                 			}
	                 			catch (Exception e) {
	                 				e.printStackTrace();
	                 			}
	                        	
	                            return null;
	                         }

	                         @Override
	                         protected void onPostExecute(Void result)
	                         {
	                         	super.onPostExecute(result);
	                         	
	                         	if(holder != null)
	                         	{
	                         	
	                         	}	
	                         	else
	                         	{
	                         		return;
	                         	}
	                         	
		             			// the row may have been recycled for another package
	                 			if(holder.packageName.equals(packageName))
		                 		{
	                 				if(icon != null)
				                     {
										holder.iconView.setImageDrawable(icon);
										holder.iconView.setVisibility(View.VISIBLE);
				                     }
						             	 else
						             	 {
						             		// INVISIBLE hides the icon but keeps its space, so the
						             		// row layout does not shift.
						             		holder.iconView.setVisibility(View.INVISIBLE);
						             	 }
		                 			}			             
	                                                         
	                         }
	                     }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,holderArray);
	         	   }
	        	    catch (Exception e) 
	        	    {
	         			e.printStackTrace();
	         		}
	        	
	        	
	        	// running process
	        	if(runningPackages.containsKey(app.pkname))
     		    {
	        		holder.runningView.setText(context.getString(R.string.yes));
     		    }
 				else
 				{
 					holder.runningView.setText("");
 				}
	        }
	        else
	        {
	        	holder.nameView.setText(entry.packageName);
	        	holder.iconView.setImageResource(R.drawable.ic_action_apps);
	        	holder.iconView.setVisibility(View.VISIBLE);
	        	holder.runningView.setText("");
	        }	
			
	        return convertView;
	    	
	    }
		
		@Override
	    public int getCount()
	    {
	        // Guards against a null list so the ListView sees zero rows instead of an exception.
	        if(startupList == null)
	        {
	            return 0;
	        }
	        else
	        {
	            return startupList.size();
	        }
	    }
		
		/**
		 * Gives the icon task access to the outer fragment, so it can check the hosting activity.
		 */
		final StartupFragment getFragment() {
			return StartupFragment.this;
		}

	}
	/**
	 * Caches a row's child views together with the package the row currently shows.
	 */
	static final class StartupRowHolder {
	    public TextView nameView;
	    public ImageView iconView;
	    public TextView runningView;
	    
	    public String packageName = "";	    
		    
	    public StartupRowHolder(View view)
	    {
	    	nameView = (TextView)view.findViewById(R.id.tvName);
		    iconView = (ImageView)view.findViewById(R.id.image);
		    runningView = (TextView)view.findViewById(R.id.tvRunning);
	    }	    
	}
	
}
