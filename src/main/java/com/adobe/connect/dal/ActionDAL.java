/*
 * Static SQL helpers over pps_actions for the action scheduler of the configured builder zone. Two
 * queries fetch due actions: getActions returns every type except build and test, and
 * getBuildActions returns only those two. Smaller lookups find an action by target and type, or
 * count an account's targets that have pending email or notify actions. setActionInProgressStatus
 * claims one fetched action by an update that must match the date_modified that was read. The row
 * cap MAX_ACTIONS is read once, when the class loads.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.model.Action;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionDAL {

	private static final Logger logger = LogManager.getLogger(ActionDAL.class);

	/**
	 * Set once by the static block: the MAX_ACTIONS config value when present, else 5000. A
	 * non-numeric value makes Long.parseLong throw, which fails class initialization.
	 */
	private static long MAX_ACTIONS;
	static {
		Map<String, String> props = ConfigProperty.getPropertyMap();
		if(props.containsKey("MAX_ACTIONS"))
			MAX_ACTIONS = Long.parseLong(props.get("MAX_ACTIONS"));
		else 
			MAX_ACTIONS=5000;
	}
	
	/**
	 * Queries for the due actions in this zone, excluding build and test actions.
	 * On the scheduler's first run (with partial actions enabled) there is no row limit
	 * and actions in status 'S' and 'P' are included too.
	 */
	public static Rows getActions(Context a_oContext, boolean a_bFirstRun) throws Exception {
		
		if(a_bFirstRun && ConfigProperty.schedulerPartialActions) 
			logger.info("Scheduler is fetching actions on its first run");
		
		// On a first run with partial actions enabled, no TOP clause is added; otherwise the
		// prefix is, for example, "SELECT TOP 5000 ".
		String limit = (a_bFirstRun && ConfigProperty.schedulerPartialActions) ? "SELECT " : "SELECT TOP "+MAX_ACTIONS+" ";
		// Status 'I' rows qualify only when date_modified is older than the threshold bound below,
		// so stale in-progress actions are fetched again.
		String status = (a_bFirstRun && ConfigProperty.schedulerPartialActions) 
			? "(actions.status in ('N', 'R', 'S', 'P' ) OR (actions.status = 'I' AND actions.date_modified < ?)) "
			: "(actions.status in ('N', 'R') OR (actions.status = 'I' AND actions.date_modified < ?)) ";
		
		// The comma join to pps_acl_fields yields one row per field of each action, so TOP caps
		// field rows, not actions.
		Statement ps = a_oContext.prepareStatement(limit +
				"actions.action_id, actions.action_type_id, actions.target_acl_id, prefs.lang, actions.body, " +
				"af.field_id, af.value, actions.status, actions.schedule, actions.date_scheduled, " +
				"actions.date_modified " +
				"FROM pps_actions actions LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, " +
				"pps_acl_fields af " +
				"WHERE " + status +
				"AND action_type_id <> ? " +
				"AND action_type_id <> ? " +
				"AND actions.date_scheduled < CURRENT_TIMESTAMP " +
				"AND actions.action_id = af.acl_id " +
				"AND actions.zone_id = ? " +
				"ORDER BY actions.date_scheduled asc, actions.target_acl_id, actions.action_type_id");
		
		int offset = 1;
		
		// Threshold is the context date minus mailSenderBatchInterval milliseconds. With 60000 and
		// a context date of 12:00:00 it is 11:59:00, so an 'I' action modified at 11:58:00 is
		// returned.
		Calendar cal = Calendar.getInstance();
		cal.setTime(a_oContext.getDate());
		cal.add(Calendar.MILLISECOND, -ConfigProperty.mailSenderBatchInterval);
		Date dateModifiedThreshold = cal.getTime();
		
		// Binding order must follow placeholder order: the date in the status clause comes before
		// the two type filters and the zone.
		ps.setDate(offset++, dateModifiedThreshold);
		ps.setLong(offset++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
		ps.setLong(offset++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_TEST));
		
		ps.setLong(offset++, ConfigProperty.builderZone);
		
		return ps.getRows();		
	}
	
	/**
	 * Queries for the first top X build and test actions in this zone that are due.
	 * @param a_oContext
	 * @param a_bFirstRun when true, actions in any unfinished status are included
	 * @return
	 * @throws Exception
	 */
	public static Rows getBuildActions(Context a_oContext, boolean a_bFirstRun) throws Exception {
		
		
		// Here a first run widens the statuses without checking schedulerPartialActions, and 'I'
		// rows carry no age check.
		String status = ( a_bFirstRun )
			? "actions.status in ('S', 'P', 'I', 'N', 'R') "
			: "actions.status in ('N', 'R') ";
		
		// Unlike getActions, the TOP cap applies on every run.
		Statement ps = a_oContext.prepareStatement("SELECT TOP " + MAX_ACTIONS +
				" actions.action_id, actions.action_type_id, actions.target_acl_id, prefs.lang, actions.body, " +
				"af.field_id, af.value, actions.status, actions.schedule, " +
				"actions.date_scheduled, actions.date_modified " +
				"FROM pps_actions actions LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, " +
				"pps_acl_fields af " +
				"WHERE " + status +
				"AND (action_type_id = ? OR action_type_id = ?) " +
				"AND actions.date_scheduled < CURRENT_TIMESTAMP " +
				"AND actions.action_id = af.acl_id " +
				"AND actions.zone_id = ? " +
				"ORDER BY actions.date_scheduled asc, actions.target_acl_id, actions.action_type_id");
		
		// This query has no date placeholder, so binding starts with the build type.
		int offset = 1;
		ps.setLong(offset++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
		ps.setLong(offset++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_TEST));
		
		ps.setLong(offset++, ConfigProperty.builderZone);
		
		return ps.getRows();		
	}

  public static Row getActionCheckStatus(Context a_oContext, Id account, String type) throws Exception {
    // Matches only unfinished statuses; the single row returned identifies an open action of this
    // type for the target.
    Statement ps = a_oContext.prepareStatement("Select action_id from pps_actions where target_acl_id=? and action_type_id=? and status in ('S', 'P', 'I', 'N', 'R')");
    ps.setId(1, account);
    ps.setLong(2, type);
    return ps.getRow();
  }
  
  public static Row getAction(Context a_oContext, Id acl_id, String type) throws Exception {
	    // No status filter, so finished actions are returned as well.
	    Statement ps = a_oContext.prepareStatement("Select action_id, status, date_scheduled from pps_actions where target_acl_id=? and action_type_id=?");
	    ps.setId(1, acl_id);
	    ps.setLong(2, type);
	    return ps.getRow();
  }

  public static Row getTargetAclCountForAccount(Context a_oContext, Id account) throws Exception {
    // Counts distinct sco targets of the account with pending or in-progress email or notify
    // actions.
    Statement ps = a_oContext.prepareStatement("Select count(distinct target_acl_id) as ScoCount from pps_actions a  JOIN pps_scos s ON a.target_acl_id=s.sco_id where s.account_id=? and a.status in ('N', 'R', 'I') and a.action_type_id in (?,?)");
    ps.setId(1, account);
    ps.setLong(2, Action.ENUM_TYPE.getEnumValue(Action.TYPE_EMAIL));
    ps.setLong(3, Action.ENUM_TYPE.getEnumValue(Action.TYPE_NOTIFY));
    return ps.getRow();
  }
    
  public static Rows getActionRow(Context a_oContext, Id acl_id, String type) throws Exception {
	  Statement ps = a_oContext.prepareStatement("select * from pps_actions where TARGET_ACL_ID =? AND ACTION_TYPE_ID = ?");
	  ps.setId(1, acl_id);
	  ps.setLong(2, type);
	  return ps.getRows();
  }
  
  public static boolean setActionInProgressStatus(Context a_oContext, BatchAction a_oBatchAction) throws Exception{

	  Action action = a_oBatchAction.getAction();
	  // matching on date_modified makes the update find no row when another host has already claimed the action
	  StringBuilder _sb = new StringBuilder("UPDATE pps_actions ");
	  _sb.append("SET [status] = ?, ");
	  _sb.append("date_modified = ? ");
	  _sb.append("WHERE action_id = ? ");
      _sb.append("AND date_modified = ?");
	  // Stays true unless the update raises StatusException.NoData.
	  boolean _bSuccess=true;
	  Statement _ostmt= a_oContext.prepareStatement(_sb.toString());
		_ostmt.setString(1, Action.STATUS_IN_PROGRESS);
		_ostmt.setDate(2, a_oContext.getDate());
		_ostmt.setId(3, action.getId(Action.ID));
		_ostmt.setDate(4, action.getDate(Action.DATE_MODIFIED));
		
		try{
			// Logs only when the action is being reclaimed past the interval. Modified at
			// 11:58:00, interval 60000, context date 12:00:00: 120000 ms elapsed exceeds 60000, so
			// it logs.
			if(a_oContext.getDate().getTime() > action.getDate(Action.DATE_MODIFIED).getTime() + ConfigProperty.mailSenderBatchInterval)
				logger.info("Picking expired action " +  action.getDatabaseId() + " by host " +  ConfigProperty.hostId.getDatabaseId());
		
			_ostmt.executeUpdate();
			// The in-memory action is brought in step with the row, so a later claim compares
			// against the new date_modified. This runs only after the update succeeds.
			action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
			action.set(Action.DATE_MODIFIED, a_oContext.getDate());
			logger.info("Action " +  action.getDatabaseId() + " marked as in-progress" );
		}
		catch(StatusException.NoData noData){
			// NoData here means the WHERE clause matched no row, and the caller gets false.
			logger.info(String.format("Action %d is currently being procesed by another host ", action.getDatabaseId()));
			_bSuccess=false;
		}
		
		return _bSuccess;
  }
 
}
