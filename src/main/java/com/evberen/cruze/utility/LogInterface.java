/*
 * Writes, reads and deletes log records through ILyfDataSource. Each write is filtered by a
 * minimum severity from Preferences and, at debug severity, by a list of allowed sources.
 * Activity-side calls share one lazily created static data source. Service-side writes use the
 * service's own dataSource, and the string-based variant also tells the app that a record is
 * available. The Activity variant can also alert the user by dialog or system notification.
 */
package com.evberen.cruze.utility;

import android.app.Activity;
import android.content.DialogInterface;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.LogRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogInterface {

	/**
	 * Created on first use from whichever context calls first, then reused by later calls.
	 */
	static ILyfDataSource dataSource;
	
	/**
	 * One listener is shared by every alert's OK button and simply cancels the dialog.
	 */
	private static DialogInterface.OnClickListener clickResponse = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
	};
	
	public static void createLogRecord(Activity activity, String who, int severity, String sub, String msg, boolean alertUser, boolean notification){
		// Records whose numeric severity is below the configured threshold are not stored.
		if (severity >= Preferences.getPreferencesInstance(activity).getLogSeverity(activity).getNumber()){
			boolean logIt = false;
			// Debug records are stored only when their source appears in the debug filter list.
			if(severity == Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber()){
				List<String> debugList = Preferences.getPreferencesInstance(activity).getDebugFilter(activity);
				if(debugList.contains(who))
					logIt = true;
			}else 
				logIt = true;
			if(logIt){
				LogRecord rec = new LogRecord();
				rec.setSource(who);
				Date date = new Date();
				rec.setTime(date.getTime());
				rec.setSeverity(severity);
				rec.setSubject(sub);
				rec.setDetail(msg);
				// Tags the record with the current user id, which clearLogRecords matches against
				// gid.
				rec.setGenerator(ActivityDashboard.currentUserId);
				if(dataSource == null)
					dataSource = new ILyfDataSource(activity);
				dataSource.createLogRecord(rec);
				
			}
		}
		// The alert runs even when the record was filtered out above.
		if(alertUser){
			if(notification){
				SystemNotification.SendSystemNotification(activity, sub, msg);
			}
			else{
				AlertBox alert=  new AlertBox(activity,  
						sub, msg, activity.getString(R.string.ok) , clickResponse, null, null);
				alert.show();
			}
		}
	}
	
	
	public static void createLogRecord(BleService service, String who, int severity, String sub, String msg){
		if (severity >= Preferences.getPreferencesInstance(service).getLogSeverity(service).getNumber()){
			boolean logIt = false;
			if(severity == Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber()){
				List<String> debugList = Preferences.getPreferencesInstance(service).getDebugFilter(service);
				if(debugList.contains(who))
					logIt = true;
			}else 
				logIt = true;
			if(logIt){
				LogRecord rec = new LogRecord();
				rec.setSource(who);
				Date date = new Date();
				rec.setTime(date.getTime());
				rec.setSeverity(severity);
				rec.setSubject(sub);
				rec.setDetail(msg);
				rec.setGenerator(ActivityDashboard.currentUserId);
				// Writes through the service's data source instead of the static one, then
				// notifies the app.
				service.dataSource.createLogRecord(rec);
				service.sendLogRecordAvailableEventToApp(true);
			}
		}
	}
	
	/**
	 * Stores a ready-made record unchanged, applying the same filters, and sends no app
	 * notification.
	 */
	public static void createLogRecord(BleService service, LogRecord rec){
		if (rec.getSeverity() >= Preferences.getPreferencesInstance(service).getLogSeverity(service).getNumber()){
			boolean logIt = false;
			if(rec.getSeverity() == Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber()){
				List<String> debugList = Preferences.getPreferencesInstance(service).getDebugFilter(service);
				if(debugList.contains(rec.getSource()))
					logIt = true;
			}else 
				logIt = true;
			if(logIt){
				service.dataSource.createLogRecord(rec);
			}
		}
	}
	
	public static List<LogRecord> getRecordLogs(Activity activity, boolean isLocal){
		if(dataSource == null)
			dataSource = new ILyfDataSource(activity);
		List<LogRecord> reclst = new ArrayList<LogRecord>();
		List<LogRecord> rl = dataSource.getLogRecords();
		for(LogRecord r : rl){
			// Local records are prepended, reversing their stored order, while non-local ones keep
			// it. Example: local A, B, C come back as C, B, A.
			if(r.isLocal() && (isLocal)){ 
				reclst.add(0, r);
			}else if(!r.isLocal() && !isLocal){
				reclst.add(r);
			}
		}
		return reclst;
	}
	
	public static void clearLogRecords(BleService service, int gid){
		if(dataSource == null)
			dataSource = new ILyfDataSource(service);
		List<LogRecord> rl = dataSource.getLogRecords();
		for(LogRecord r : rl){
			// Deletes one row per matching record, by that record's id.
			if(r.getGenerator() == gid){
				dataSource.deleteLogRecord(r.getId());
			}
		}
	}
	
	/**
	 * Unlike the other members, this is an instance method. It removes every record, whatever its
	 * generator.
	 */
	public void clearLog(Activity activity){
		if(dataSource == null)
			dataSource = new ILyfDataSource(activity);
		dataSource.deleteLogRecords();
	}

}
