/*
 * Creates, schedules and updates queued actions such as emails, event notifications, reminders and
 * event tasks, and reads them back in batches. Each new action is stored as an Acl row parented to
 * the account that owns its target, one AclField row per detail entry, the Action row and, for
 * email or notify types, an EmailDetail row, all sharing one id from the context. These rows are
 * either written at once or appended to a caller's pending list. Batch readers group joined action
 * and field rows into BatchAction objects and filter them on the CQ email template field. Before
 * an action is worked on, setActionInProgressStatus checks the account's event email threshold and
 * either claims the action or aborts it.
 */
package com.lanvadex.breeze.batch;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.acl.ThresholdManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchManager
{
        
	private static final Logger logger = LogManager.getLogger(BatchManager.class);

	// Upper bound on the number of action rows handled in one iteration
	private static long MAX_ACTIONS;
	
	/**
	 * Reads MAX_ACTIONS once when the class loads; with no such key the cap is 5000, and a
	 * non-numeric value makes Long.parseLong throw during class initialization.
	 */
	static
	{
		Map<String, String> config = ConfigProperty.getPropertyMap();
		if(config.containsKey("MAX_ACTIONS")){
			MAX_ACTIONS = Long.parseLong(config.get("MAX_ACTIONS"));
		}else{
			MAX_ACTIONS = 5000;
		}
	}
	
	
    /**
     * Passes a null pending list, so every row the action needs is written through ctx.update
     * immediately.
     */
    private static Action createNewAction(
    	Context ctx, 
    	String body, 
    	String type,
        Id target,
        String status, 
        java.util.Date scheduled,
        String schedule,
        Map details,
        Row emailDetailRow)
        throws Exception
    {
        return createNewAction(ctx, body, type, target, status, scheduled, schedule, details, null, emailDetailRow);
    }
    
    
    /**
     * Builds a complete action under one new id and returns the Action. With a pendingUpdateList,
     * the Acl, the AclFields, the Action and any EmailDetail are appended to it in that order
     * instead of being written here.
     */
    private static Action createNewAction(
        Context ctx, 
        String body, 
        String type,
        Id target,
        String status, 
        java.util.Date scheduled,
        String schedule,
        Map<String,String> details,
        List pendingUpdateList,
        Row emailDetailRow)
        throws Exception
    {
        // The same id keys the Acl, every AclField, the Action and the EmailDetail, which is what
        // ties them together.
        Id actionId = ctx.getNextId();
        // Creating a row for Acl associate
        Row acl = new Acl(actionId);
        
        //Find the Account that owns the target and associate the Acl Row with that Account as
        //its parent, so the emails can be associated with the given account.
        Id accountId = AccountDAL.getActionTargetAccount(ctx, target).getId(Account.ID);

		// If its a notify, check to see if breached threshold, if so kill it.
		boolean isEvent = EventManager.isEvent(ctx, target);
		// For an email or notify aimed at an event whose account is over its threshold, the action
		// is still created, but with status ABORTED in place of the caller's status.
		if (isEvent)
		{
			if (Action.TYPE_NOTIFY.equals(type) || Action.TYPE_EMAIL.equals(type))
			{
				if(notificationEmailThresholdExceeded(ctx, accountId))
					status = Action.STATUS_ABORTED;
			}
		}

        acl.set(Acl.PARENT_ID, accountId);
        
        if (pendingUpdateList == null)
            ctx.update(acl);
        else
            pendingUpdateList.add(acl);
        
        // for the details passed in details(a map), creating aclField rows.
        Iterator<String> i = details.keySet().iterator();
        // Each entry becomes its own AclField row named by its key; an empty map yields no field
        // rows.
        while(i.hasNext())
        {
            String name    = i.next();
            String value   = details.get(name);

            AclField field = new AclField(actionId, name );
            field.set(AclField.VALUE, value);
            if (pendingUpdateList == null)
                ctx.update(field);
            else
                pendingUpdateList.add(field);
        }
        
        Action action = new Action(actionId);
        action.set(Action.TYPE, type);
        action.set(Action.ACL_ID, target);
        // A null schedule date means the action is due now, at the context's date.
        action.set(Action.DATE_SCHEDULED, scheduled == null ? ctx.getDate() : scheduled);
        action.set(Action.STATUS, status);
        action.set(Action.ZONE_ID, ConfigProperty.builderZone);
        action.set(Action.DATE_MODIFIED, ctx.getDate());
        action.set(Action.BODY, body);
        if (schedule != null)
            action.set(Action.SCHEDULE, schedule);

        // The template id is taken from details; when that key is absent, get returns null and
        // that null is stored.
        action.set(Action.TEMPLATE_ID, details.get(FieldName.AF_AD_EMAIL_TEMPLATE));
        
        if (pendingUpdateList == null) {
            ctx.update(action);
        }
        else {
            pendingUpdateList.add(action);
        }

		// EmailDetail is attached only to email and notify actions; for any other type the
		// supplied row is ignored.
		if( emailDetailRow != null )
		{
			if( Action.TYPE_NOTIFY.equals( action.getString( Action.TYPE ) ) ||
				Action.TYPE_EMAIL.equals( action.getString( Action.TYPE ) ) )
			{
				// Only NoData is caught here; the Acl, fields and Action have already been written
				// or queued by this point, so they remain either way.
				try
				{
					//Fill in the EmailDetails for this Action
					EmailDetail	emailDetail = new EmailDetail( emailDetailRow );
					emailDetail.set( EmailDetail.ACTION_ID, actionId );

					if ( pendingUpdateList == null )
						ctx.update( emailDetail );
					else
						pendingUpdateList.add( emailDetail );
				}
				catch( StatusException.NoData noData )
				{
					// If there isn't an EmailDetail row set for actions of this type, just skip it.
				}
			}
		}
        return action;
    }

	/**
	 * Decides whether an account may schedule more event notifications. Accounts that are neither
	 * trial nor ecommerce, or that were created before the configured email link check date, are
	 * exempt and get false. Otherwise the result is true when ScoCount is at or above the limit;
	 * for example, limit 3 with count 3 gives true, and count 2 gives false.
	 */
	private static boolean notificationEmailThresholdExceeded( Context ctx, Id accountId ) throws Exception
	{
		boolean thresholdExceeded = false;
        Row accountInfo = ctx.fetch( new Account( accountId ) );
        // Ecommerce means a non-null PAYMENT_TYPE equal to 1; a null value counts as not
        // ecommerce.
        boolean isEcommerceAccount = (!accountInfo.isNull( Account.PAYMENT_TYPE ) && 
				 (accountInfo.getLong( Account.PAYMENT_TYPE ) == 1));
        boolean isTrialAccount = AccountUtils.isTrialAccount(accountInfo.getString( Account.STATUS ));
		int thresholdLimit = 0;    
        boolean exemptAccount;
        
 		java.util.Date accountDate = accountInfo.getDate(Account.DATE_CREATED);
		java.util.Date thresholdDate = ConfigProperty.emailLinkCheckStartDate;

        
		// A null creation date never makes an account exempt by date; only a date strictly before
		// the threshold date does.
		exemptAccount =
			((!isTrialAccount && !isEcommerceAccount) ||   //neither trial nor ecommerce account
			 ((accountDate!=null) && 					   //created before email thresholds
			 	accountDate.before(thresholdDate)));
         
		if ( exemptAccount )
		{
			return false;
		}

		// An account that is both trial and ecommerce gets the trial limit.
		if ( isTrialAccount )
			thresholdLimit = ConfigProperty.maxTrialsConcurrentEventCount;
        else if ( isEcommerceAccount )
        	thresholdLimit = ConfigProperty.maxBotsConcurrentEventCount;

		try
		{
			long scoCount = ActionDAL.getTargetAclCountForAccount(ctx,accountId).getLong("ScoCount");

			if ( scoCount >= thresholdLimit )
			{
				thresholdExceeded = true;
				logger.error("Invalid attempt to schedule notifications for too many events simultaneously, limit = " + thresholdLimit);		  
			}
		}
		catch( Exception ex )
		{
			// Any failure while counting, including a missing ScoCount column, counts as not
			// exceeded, so the action goes ahead.
			thresholdExceeded = false;
		}
		
		return thresholdExceeded;
	}

    /**
     * Rewrites an existing action in place: it sets the schedule (now when null) and the template
     * id from details, writes one AclField per details entry keyed to this action, and then writes
     * the Action row itself. This method deletes no fields, so keys missing from details keep
     * their stored values.
     */
    private static void updateAction(
        Context ctx, 
        Action action,
        java.util.Date scheduled,
        Map<String,String> details)
        throws Exception
    {
        action.set(Action.DATE_SCHEDULED, scheduled == null ? ctx.getDate() : scheduled);
        action.set(Action.TEMPLATE_ID, details.get(FieldName.AF_AD_EMAIL_TEMPLATE));

        Iterator<String> i = details.keySet().iterator();
        while(i.hasNext())
        {
            String name    = i.next();
            String value   = details.get(name);

            AclField field = new AclField(action, name );
            field.set(AclField.VALUE, value);
            ctx.update(field);
        }

        ctx.update(action);
    }

    /** Fetches the new actions that carry a CQ email template. 
     */
    public static List<BatchAction> getNewCQEmailActions(Context ctx, boolean incomplete) throws Exception
    {
        // fetch only those rows which have CQ_EMAIL_TEMPLATE
        
        return getNewActions(ctx, incomplete, new String[] {FieldName.AF_CQ_EMAIL_TEMPLATE}, "include");
    }

    /**
     * Returns the actions whose details lack the CQ email template field; getNewCQEmailActions
     * returns the rest of the same query.
     */
    public static List<BatchAction> getNewActions(Context ctx, boolean incomplete) throws Exception
    {
        // fetch only those rows which do not have CQ_EMAIL_TEMPLATE
        return getNewActions(ctx, incomplete, new String[] {FieldName.AF_CQ_EMAIL_TEMPLATE}, "exclude");
    }

    /**
     * Build actions come from their own query and go through the same grouping, but with no field
     * filter.
     */
    public static List<BatchAction> getNewBuildActions(Context ctx, boolean incomplete) throws Exception
    {
        return createBatchActionList(ctx, ActionDAL.getBuildActions(ctx, incomplete));
    }

    /**
     * Loads and groups the actions, then filters them on a listed key. With include, an action
     * stays only if its details hold that key; with exclude, an action is dropped if its details
     * hold it. The criteria text is matched ignoring case, and a type matching neither keeps every
     * action.
     */
    private static List<BatchAction> getNewActions(Context ctx, boolean incomplete, String[] filterfieldCriteria, String criteriaType) throws Exception 
    {
    	List<BatchAction> batchActions = createBatchActionList(ctx, ActionDAL.getActions(ctx, incomplete));
    	
    	if (filterfieldCriteria != null)
    	{
    		//Check for Include criteria. Retain the actions only with the specified fields.
    		for (Iterator<BatchAction> itr = batchActions.iterator(); itr.hasNext();) 
    		{
    			BatchAction currentAction = itr.next();
    			
    			for(String fieldFilter : filterfieldCriteria)
    			{
    			 	if( "include".equalsIgnoreCase(criteriaType) && !currentAction.m_details.containsKey(fieldFilter))
    			 	{
						itr.remove();
    			 	}
    			 	
    			 	//Exclude criteria
    			 	if( "exclude".equalsIgnoreCase(criteriaType) && currentAction.m_details.containsKey(fieldFilter))
    			 	{
    			 		itr.remove();
    			 	}

    			}
    		}
    	}
     
        return batchActions;
    }

    /**
     * Turns joined action and field rows into BatchActions. A new BatchAction starts whenever the
     * action id differs from the previous row's, so all rows of one action must arrive together or
     * that action is split into several entries. The language comes from the first row's
     * Preferences.LANG, or from the context when that is null.
     */
    private static List<BatchAction> createBatchActionList(Context ctx, Rows rows) throws Exception
    {

        List<BatchAction> actionList = new LinkedList<BatchAction>();
        BatchAction action = null;
	    int count = 0; // number of rows read, compared against MAX_ACTIONS
        
	    
    	//Loop through all the returned responses
        Iterator<Row> i = rows.iterator();
        while (i.hasNext()) {
        	count++;
        	
            Row row = i.next();
            // if row contains a new Id...
            if (action == null || action.m_action.getDatabaseId() != row.getId(Action.ID).getDatabaseId()) {
              // ...start a new batch action and add it to the list.
              action = new BatchAction(new Action(ctx, row), row.isNull(Preferences.LANG) ? ctx.getLanguage() : row.getString(Preferences.LANG));
              actionList.add(action);
            }
            // A row without a field id adds nothing to the details; a repeated field name
            // overwrites the earlier value.
            if (row.contains(AclField.FIELD_ID)) {
            	String name    = row.getString(AclField.FIELD_ID);
            	String value   = row.getString(AclField.VALUE);
                action.m_details.put(name, value);
            }
        }

        // Remove the last Action from the list as it may have some AclField rows remaining
        if (count >= MAX_ACTIONS)
        	actionList.remove(actionList.size()-1);

        // With the default cap of 5000, reading 5000 rows drops the last grouped action, whose
        // field rows may lie beyond the cap; reading 4999 rows keeps every action.
        return actionList;
    }

    /**
     * A blocked action keeps its status and dates and is written back unchanged. Otherwise, a null
     * newDate completes the action, and a date makes it NEW again for that time; both paths stamp
     * DATE_COMPLETED with the context date.
     */
    public static void rescheduleAction(Context ctx, Action action, java.util.Date newDate)
        throws Exception
    {
        if (!Action.STATUS_BLOCKED.equals(action.getString(Action.STATUS))) {
            if (null == newDate) 
            {
                action.set( Action.STATUS, Action.STATUS_COMPLETE);
                action.set( Action.DATE_COMPLETED, ctx.getDate());            
            }
            else
            {
                action.set(Action.STATUS, Action.STATUS_NEW);
                action.set(Action.DATE_SCHEDULED, newDate);
                action.set( Action.DATE_COMPLETED, ctx.getDate());
            }
        }    
        ctx.update(action);
    }

    // Keeps the action's status if it has one, otherwise marks it aborted, and sets the completion date.
    public static void abortAction(Context ctx, Action action) throws Exception
    {
        // If getString throws, the status falls back to ABORTED; setActionInProgressStatus passes
        // an Action built only from an id.
        String status;
        try
        {
            status = action.getString(Action.STATUS);
        }
        catch(Exception ex)
        {
            status = Action.STATUS_ABORTED;
        }
        
        action.set(Action.STATUS, status);
        action.set(Action.DATE_COMPLETED, ctx.getDate());
        ctx.update(action);
    }

    // We put the email onto the action table, in order that the
    // email actions are processed along with the scheduled actions
    public static void sendEMail(Context ctx, String body, Id target, Map details, java.util.Date date, Row emailDetailRow)
       throws Exception
    {
        // Queues an email as NEW for the given date; a null date becomes the context date inside
        // createNewAction.
        createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, date, null, details, emailDetailRow);
    }



    public static void sendEMail(Context ctx, String body, Id target, Map details, Row emailDetailRow)
       throws Exception  
    {
        createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, details, emailDetailRow);
    }

    // Just create the action, but don't want to notify it for send yet
    public static Action prepareEMail(Context ctx, String body, Id target, Map details)
        throws Exception
    {
        // Stored as COMPLETE rather than NEW and with no EmailDetail row; the caller gets the
        // Action back.
        return createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_COMPLETE, ctx.getDate(), null, details, null);
    }

    // Special case for Event Notifications
    public static void sendNotification(Context ctx, Action action, java.util.Date scheduled, Map details, Row emailDetailRow)
        throws Exception
    {
        // an existing action that is not a preview is updated in place
        if (action.contains(Action.ID) && (!details.containsKey(FieldName.AF_IS_PREVIEW) ||
             !"true".equalsIgnoreCase(details.get(FieldName.AF_IS_PREVIEW).toString())))
        {
            // Only the schedule, the template and the fields change here; the status, the body and
            // any EmailDetail row are left as stored.
            updateAction(ctx, action, scheduled, details);
        }
        else if (!action.contains(Action.STATUS) || !action.getString(Action.STATUS).equals(Action.STATUS_ABORTED))
        {
            // A preview, or an action without an id, gets a fresh NOTIFY action for the same ACL
            // target, copying its body and schedule text when they are set; an aborted one
            // produces nothing.
            String body = action.contains(Action.BODY) ? action.getString(Action.BODY) : null;

            createNewAction(
              ctx, 
              body, 
              Action.TYPE_NOTIFY, 
              action.getId(Action.ACL_ID), 
              Action.STATUS_NEW, 
              scheduled,
              action.contains(Action.SCHEDULE) ? action.getString(Action.SCHEDULE) : null,
              details,
              emailDetailRow);
        }
    }

    // This method is for the situation where you want to give a list of emails
    // and have them be added to the batch of email actions already queued
    public static void sendEMail(
    	Context ctx, 
    	String body, 
    	Collection recipientEmails, 
    	Id target, 
    	Map<String,String> actionDetails, 
    	List pendingActionUpdates,
    	Row emailDetailRow )
       throws Exception
    {
        // With a null pending list, createNewAction writes each recipient's rows at once.
        if (pendingActionUpdates != null && logger.isDebugEnabled())
        {
            logger.debug("Attempting to queue " + recipientEmails.size() + " emails for " + target.getDatabaseId());
        }
        
        Iterator<String> iter = recipientEmails.iterator(); 
        while(iter.hasNext())
        {
            // Progress is reported once per recipient, before that recipient's action is created.
            Scheduler.updateJobProgress();
            // The shared details map is overwritten for each recipient, so each action gets its
            // own AF_AD_EMAIL_TO field row, and the caller's map ends up holding the last address.
            actionDetails.put(FieldName.AF_AD_EMAIL_TO, iter.next());
            // createNewAction queues the Acl, fields, action and email detail onto the pending list.
            createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, actionDetails, pendingActionUpdates, emailDetailRow);  
        }
        
        if (pendingActionUpdates != null && logger.isDebugEnabled())
        {
            logger.debug("Queued " + recipientEmails.size() + " emails for " + target.getDatabaseId());
        }
    }

    public static void scheduleMonthlyMail(Context ctx, Id account)
        throws Exception
    {
        // Suppressed accounts get no monthly mail. Otherwise, getActionCheckStatus signals with
        // NoData that no action of this type exists, and only then is one created, so an existing
        // action is never duplicated here.
        if ( AccountManager.areEmailsSuppressed( ctx, account ) )
        { return; }

        Row accountInfo = ctx.fetch(new Account(account));
        
        try
        {
            ActionDAL.getActionCheckStatus(ctx, account, Action.TYPE_THRESHOLD_MONTHLY_EMAIL);
        }
        catch (StatusException.NoData e)
        {        
            Map details = new HashMap<String,String>();
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
            // The action targets the account itself, has an empty body, and is scheduled by
            // ThresholdManager from the account's creation date.
            createNewAction(ctx, "", Action.TYPE_THRESHOLD_MONTHLY_EMAIL, account, Action.STATUS_NEW, ThresholdManager.getMonthlyEmailsDate(ctx, accountInfo.getDate(Account.DATE_CREATED)), null, details, null);
        }
    }

	/**
	 * Marks the action as in progress, unless it is an event email whose account has exceeded
	 * the email thresholds, in which case the action is aborted.
	 * Returns whether the action was marked as in progress.
	 */
	public static boolean setActionInProgressStatus(Context ctx, BatchAction batchAction) throws Exception
	{
        // The in-progress claim goes through a separately created context, closed in finally even
        // on failure, while the threshold check and any abort use the caller's ctx.
        Context newCtx = null;
		boolean actionProcessed = false;

		try
		{
            // Start a fresh context
            newCtx = new Context("ActionInProgressStatus");
 			Action action = batchAction.getAction();
 			String type = action.getString(Action.TYPE);
 			Id target = action.getId(Action.ACL_ID);
			boolean thresholdExceeded = false;

			// If its a notify, check to see if breached threshold, if so kill it.
			boolean isEvent = EventManager.isEvent(ctx, target);
			// Only email and notify actions on event targets are checked; every other action goes
			// straight to the claim.
			if ( isEvent )
			{
				if ( Action.TYPE_NOTIFY.equals(type) || Action.TYPE_EMAIL.equals(type) )
				{
					Id accountId = AccountDAL.getActionTargetAccount(ctx, target).getId(Account.ID);
					thresholdExceeded = notificationEmailThresholdExceeded(ctx, accountId);
				}
			}
			 
			// Indicate that we are handling the action and make sure 
			// someone else does not start handling the action too
			if ( !thresholdExceeded )
			{
				// The flag comes from ActionDAL and reports whether this call marked the action;
				// false means it was not claimed here.
				actionProcessed = ActionDAL.setActionInProgressStatus(newCtx,batchAction);
			}
			else
			{
				logger.info("ignoring action because it has exceeded email thresholds");
				actionProcessed = false;
				// An Action holding only the id is passed, so abortAction sets ABORTED and the
				// completion date on it.
				Action updateAction = new Action(action.getId(Action.ID));
				abortAction(ctx,updateAction);
			}
		}
		catch(Exception ex)
		{
			// The error is logged and then rethrown to the caller unchanged.
			logger.error(ex.getMessage(),ex);
			throw ex;
		}
		finally
		{
			if( newCtx != null )
				newCtx.close();
		}
		
		return actionProcessed;
	}
	
    /**
     * schedule a threshold email that reminds the account that it is reaching 
     * its User limit
     * 
     * @param ctx
     * @param account
     * @throws Exception
     */ 
    public static void scheduleConcLearnerReminder(Context ctx, Id account)
    throws Exception
    {
        // As with the monthly mail, a reminder is created only when emails are not suppressed and
        // none of this type exists yet.
        if ( AccountManager.areEmailsSuppressed( ctx, account ) )
        { return; }

        try
        {
            ActionDAL.getActionCheckStatus( ctx, account, Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION);
        }
        catch (StatusException.NoData e)
        {             	
            Map details = new HashMap<String,String>();
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
         	// The time is computed in UTC as tomorrow at the configured hour and minute, then one
         	// hour earlier. With the context at 10:00 on day D and a configured 09:30, the result
         	// is 08:30:00.001 on day D+1; a configured 00:30 gives 23:30 on day D.
         	Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone( TimeZone.getTimeZone("UTC") );            
            calendar.setTime( ctx.getDate() ); //starts the action tomorrow
            calendar.add( Calendar.DAY_OF_MONTH, 1 );
            calendar.set( Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS );
            calendar.set( Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 1 );
			calendar.add( Calendar.HOUR, -1 );            
            createNewAction(ctx, "", Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION, account, Action.STATUS_NEW, calendar.getTime(), null, details, null);
        }    	
    }
	
	/**
     * schedule an account expiry reminder 
     * 
     * @param ctx
     * @param account
     * @param date_expiry account's date_expiry date
     * @throws Exception
     */ 
	
	public static void scheduleAccountExpiryReminder(Context ctx, Id account, java.util.Date date_expiry)
		throws Exception
	{
		// Uses a default lead of 30 days before expiry.
		scheduleAccountExpiryReminder( ctx, account, date_expiry, 30 );
	}
	
	/**
	 * Schedules the expiry reminder numOfDays before date_expiry, at the configured time in UTC;
	 * for example, with 30 days and an expiry on day E, it falls on day E-30. An existing reminder
	 * is rescheduled only when its date differs; without one, a new action is created.
	 */
	public static void scheduleAccountExpiryReminder(Context ctx, Id account, java.util.Date date_expiry, long numOfDays)
	throws Exception
	{
		if ( AccountManager.areEmailsSuppressed( ctx, account ) )
		{ return; }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone( TimeZone.getTimeZone("UTC") );    
        calendar.setTime( date_expiry );
        // The long is cast to int, and Calendar.add carries the change across month and year
        // boundaries.
        calendar.add( Calendar.DAY_OF_MONTH, (int)-numOfDays ); // numOfDays days before expiration 
        calendar.set( Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS );
        calendar.set( Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        // look for an old Action
        try
        {
            Row row = ActionDAL.getAction(ctx, account, Action.TYPE_ACCOUNT_EXPIRY_REMINDER);
            // This is an exact Date comparison, so the reminder is left alone only when it is due
            // at the same millisecond; zeroing the seconds and milliseconds above is what makes
            // such a match possible.
            if( !row.getDate(Action.DATE_SCHEDULED).equals(calendar.getTime()) )
            {
                Action action = new Action( row.getId( Action.ID ) );
                // The stored status is copied across so rescheduleAction can see a BLOCKED status
                // and leave that reminder as it is.
                action.set( Action.STATUS, row.getString( Action.STATUS ) );           	
                rescheduleAction( ctx, action, calendar.getTime() );
            }
        }
        catch (StatusException.NoData e)
        {
            Map details = new HashMap<String,String>();
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
            createNewAction(ctx, "", Action.TYPE_ACCOUNT_EXPIRY_REMINDER, account, Action.STATUS_NEW, calendar.getTime(), null, details, null);	
        } 
	}
	
	/**
	 * Creates a new email action scheduled for the current time.
	 */
	public static Action sendNotificationEmail( Context ctx, String body, Id target, Map details ) throws Exception
	{
		// Works like the shorter sendEMail but attaches no EmailDetail row and returns the created
		// Action.
		return( createNewAction( ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, details, null ) );
	}

	public static Action schedulePostPopulateAction(Context ctx, Row sco, java.util.Date scheduledTime) throws Exception
	{
		Map details = new HashMap<String,String>();
		details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(sco.getId(Sco.ACCOUNT_ID).getDatabaseId()));
		// The target is the sco's own id, while the details record its account id; no body is
		// stored.
		return( createNewAction( ctx, null, Action.TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES, sco.getId(Sco.ID), Action.STATUS_NEW, scheduledTime, null, details, null ) );
	}

	public static Action activateEventInAdvanceAction(Context ctx, Row sco, java.util.Date scheduledTime) throws Exception
	{
		try
		{
			// An existing activation action is rescheduled, or completed if scheduledTime is null,
			// and returned; without one, NoData leads to a new action.
			Row row = ActionDAL.getAction(ctx, sco.getId(Sco.ID), Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE);
			Action action = new Action( row.getId( Action.ID ) );
			action.set( Action.STATUS, row.getString( Action.STATUS ) );
			rescheduleAction(ctx, action, scheduledTime);
			return action;
		}
		catch (StatusException.NoData e)
		{
			Map details = new HashMap<String,String>();
			details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(sco.getId(Sco.ACCOUNT_ID).getDatabaseId()));
			return( createNewAction( ctx, null, Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE, sco.getId(Sco.ID), Action.STATUS_NEW, scheduledTime, null, details, null ) );
		}
	}

	/**
	 * Stores the report suite name as the action body and the connection settings as fields; which
	 * three field names are used depends on whether the name equals the custom report suite id.
	 */
	public static Action activateOmnitureReportSuiteCreationConfirmationAction(Context ctx, 
																	   Id accountId, 
																	   String szReportSuiteName, 
																	   String userName,
																	   String sharedSecret,
																	   String endPoint,
																	   java.util.Date scheduledTime) throws Exception
	{
		Map details = new HashMap<String,String>();
		if (szReportSuiteName.equals(OmnitureManager.CUSTOM_REPORTSUITE_ID))
		{
			details.put(FieldName.AF_OMNITURE_CUSTOM_USERNAME, userName);
			details.put(FieldName.AF_OMNITURE_CUSTOM_SHAREDSECRET, sharedSecret);
			details.put(FieldName.AF_OMNITURE_CUSTOM_ENDPOINT, endPoint);
		}
		else
		{
			details.put(FieldName.AF_OMNITURE_ADOBE_USERNAME, userName);
			details.put(FieldName.AF_OMNITURE_ADOBE_SHAREDSECRET, sharedSecret);
			details.put(FieldName.AF_OMNITURE_ADOBE_ENDPOINT, endPoint);
		}
		
		details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(accountId.getDatabaseId()));
		// The account is the target, so the Acl is parented to whatever account
		// getActionTargetAccount returns for that id.
		return( createNewAction( ctx, 
								 szReportSuiteName, 
								 Action.TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION, 
								 accountId, 
								 Action.STATUS_NEW, 
								 scheduledTime, 
								 null, 
								 details, 
								 null ) 
												   );
	}

}
