/*
 * Shows scheduled local notifications and chains them one alarm at a time. setLocalNotifications
 * sorts the game's tab-separated entries latest-first and stores them in the
 * "local_notification.xml" preferences as "n0".."n(count-1)", with the count under "n". It then
 * arms an alarm for the soonest entry. When that broadcast arrives, onReceive posts the
 * notification, removes the stored entry it came from, and arms the next soonest one through
 * schedule with an incremented id. Because schedule cancels the matching PendingIntent before
 * setting it, only one of these alarms is pending at a time.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.velverel.plugin.PluginUtils;

import java.util.Arrays;
import java.util.Comparator;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context,Intent intent) {
		// The class extra must match the "localClass" written by setLocalNotifications. A
		// broadcast for another activity class, or one with no class extra, is dropped before
		// anything is shown or rescheduled.
		String classname = intent.getStringExtra("class");
		SharedPreferences prefs = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		//check class name
		if (!prefs.getString("localClass", "").equals(classname)) return;
		
		// This is the notification id. Each chained entry gets num+1, so successive notifications
		// get ids 0, 1, 2 and do not replace one another.
		int num = intent.getIntExtra("num", 0);
		
		final
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		//show notification
		
		try {
			// Uses the current time when the broadcast carries no "when".
			long when = intent.getLongExtra("when", System.currentTimeMillis());
			String content = intent.getStringExtra("content");
			String title = intent.getStringExtra("title");
			String subText = intent.getStringExtra("subject");
			String sound = intent.getStringExtra("sound");
			
			String applicationLabel = null;
			int defaultIcon = 0;
			

	        try {
	        	// getIdentifier yields 0 when no "notify_icon" mipmap exists; the application icon
	        	// is used in that case.
	        	defaultIcon = context.getApplicationContext().getResources().getIdentifier("notify_icon", "mipmap", context.getPackageName());

	            PackageManager pm = context.getApplicationContext().getPackageManager();
	            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
	            applicationLabel = (String)pm.getApplicationLabel(applicationInfo);
	            
	            if (defaultIcon==0) defaultIcon = applicationInfo.icon;
	        } catch (final PackageManager.NameNotFoundException ignored) {
	        }
			
			
			// A failing class lookup throws into the outer catch. No notification is posted, but
			// the queue below still advances.
			Intent localIntent = new Intent(context,Class.forName(classname));
			// All content intents share one request code. From API 31 a mutability flag is
			// required, so FLAG_IMMUTABLE is used there.
			PendingIntent contentIntent = android.os.Build.VERSION.SDK_INT<31 ?
					PendingIntent.getActivity(context, 177311, localIntent, PendingIntent.FLAG_UPDATE_CURRENT):
					PendingIntent.getActivity(context, 177311, localIntent, PendingIntent.FLAG_IMMUTABLE);
			
			Notification notification;
			// Below API 11 the notification fields are set directly instead of through
			// Notification.Builder.
			if (Build.VERSION.SDK_INT < 11) {
				notification  = new Notification();
				notification.tickerText = content;
				notification.icon = defaultIcon;
				notification.when = when;
				
				// Without a sound extra, the default sound and vibration are used; with one, only
				// the default vibration is kept.
				if (sound==null){
				    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				}else {
				    // The extension is cut before the raw-resource lookup, so "chime.ogg" is
				    // looked up as raw "chime". A name with no dot throws
				    // StringIndexOutOfBoundsException, which the outer catch absorbs.
				    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/"+
				    		context.getApplicationContext().getResources().getIdentifier(sound.substring(0,sound.lastIndexOf(".")),
				    				"raw", context.getPackageName()));
				    notification.defaults = Notification.DEFAULT_VIBRATE;
				}
				
				notification.contentIntent = contentIntent;
			}else {
				// From API 26 a notification shows only on a created channel: the activity's "-1".
				Notification.Builder builder = Build.VERSION.SDK_INT < 26 ?
						new Notification.Builder(context) : new Notification.Builder(context, "-1");
			    builder.setContentIntent(contentIntent);
			    //Set small icon
			    builder.setSmallIcon(defaultIcon);
			    
			    //Set Ticker Message
			    builder.setTicker(content);

			    //Set the time that the event occurred.  Notifications in the panel are
			    //sorted by this time.
			    builder.setWhen(when);

			    //Add Sound
			    if (sound==null){
			        builder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			    }else {
			    	builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+
	       				 context.getApplicationContext().getResources().getIdentifier(sound.substring(0,sound.lastIndexOf(".")), "raw", 
	       						context.getPackageName())));
				    builder.setDefaults(Notification.DEFAULT_VIBRATE);
			    }

			    //Set Title
			    if (title==null){
				    // A missing title falls back to the application label read above.
				    if (applicationLabel!=null)
				    	builder.setContentTitle(applicationLabel);
				    else
				    	builder.setContentTitle(title);
			    }else {
			    	builder.setContentTitle(title);
			    }
			    builder.setContentText(content);
			    
			    if (subText!=null)
			    	builder.setSubText(subText);

				// Before API 16 getNotification is the builder's only output, since build()
				// arrived with API 16.
				if (Build.VERSION.SDK_INT < 16)
					notification = builder.getNotification();
				else
					notification = builder.build();
			}
			mgr.notify(num,notification);
			
		}catch (Exception e){
			e.printStackTrace();
		}
		
		//schedule next alarm
		try {
			// "n" counts the entries left. The soonest one is stored at "n(count-1)", which is the
			// one just shown.
			int count =	prefs.getInt("n", 0);
			
			if (count <= 0) return;
			
			SharedPreferences.Editor e = prefs.edit();
			// The removal and the decrement are committed before the next alarm is armed. Example:
			// with n=3, entry n2 is removed, n becomes 2, and n1 is scheduled with id num+1.
			e.remove("n"+(count-1));
			e.putInt("n", count-1);
			
			e.commit();
			count--;

			if (count==0)return;
			
			String value = prefs.getString("n"+(count-1), null);
			// A missing entry, or one shorter than 10 characters, ends the chain without arming an
			// alarm.
			if (value==null || value.length()<10) return;
			
			schedule(context, value, classname, num+1);
			
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Arms the alarm for one queue entry: the broadcast carries the entry and the notification id.
	 */
	static void schedule(Context context, String value, String classname, int num) {
		// toks[0] must parse as a long and toks[1] must exist; otherwise the exception propagates
		// to the caller.
		String[] toks = value.split("\t", -1);
		long time = Long.parseLong(toks[0]);
		
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context,LocalNotificationReceiver.class);
		i.setAction("lib.action.notify");
		i.putExtra("content", toks[1]);
		i.putExtra("when", time);
		i.putExtra("class", classname);
		i.putExtra("num", num);
		// Empty fields are kept (split limit -1), so an entry with optional fields has all five
		// tokens and only the non-empty ones are put.
		if (toks.length>2){
			if (!toks[2].isEmpty()) i.putExtra("sound", toks[2]);
			if (!toks[3].isEmpty()) i.putExtra("title", toks[3]);
			if (!toks[4].isEmpty()) i.putExtra("subject", toks[4]);
		}
		
		// Every alarm uses the same request code and target, so this PendingIntent matches any
		// earlier one. FLAG_UPDATE_CURRENT then replaces its extras with this entry's extras.
		PendingIntent pi = android.os.Build.VERSION.SDK_INT<31 ?
				PendingIntent.getBroadcast(context, 177311, i, PendingIntent.FLAG_UPDATE_CURRENT):
				PendingIntent.getBroadcast(context, 177311, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Cancelling first leaves only this entry's alarm pending. RTC_WAKEUP fires at the
		// wall-clock time even if the device is asleep.
		alarm.cancel(pi);
		alarm.set(AlarmManager.RTC_WAKEUP, time, pi);
	}

	/**
	 * Called by the game: stores the entries (each "time ms\tcontent\tsound\ttitle\tsubject") as
	 * "n0".."n(count-1)", soonest last, for the main activity's class, and arms the soonest.
	 */
	public static void setLocalNotifications(String[] entries) {
		Context context = PluginUtils.getInstance().getMainActivity();
		String classname = context.getClass().getName();
		String[] queue = entries.clone();
		// Sorts descending by the leading time field, so the soonest entry lands at the highest
		// index. Example: times 300, 100, 200 are stored as n0=300, n1=200, n2=100.
		Arrays.sort(queue, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(Long.parseLong(b.split("\t")[0]), Long.parseLong(a.split("\t")[0]));
			}
		});
		SharedPreferences.Editor e = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE).edit();
		// clear() drops the previous queue, so no old "n" keys outlive a shorter new list.
		e.clear();
		e.putString("localClass", classname);
		for (int i=0; i<queue.length; i++) {
			e.putString("n"+i, queue[i]);
		}
		e.putInt("n", queue.length);
		e.commit();
		// The soonest entry gets notification id 0. An empty array stores count 0 and arms
		// nothing.
		if (queue.length > 0) schedule(context, queue[queue.length-1], classname, 0);
	}
}
