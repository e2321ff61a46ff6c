/*
 * Tests BatchManager against a database context. Each test starts from emptied tables holding a
 * fixed set of accounts, SCOs and one language preference, drives the scheduling calls, and then
 * reads the stored actions back with plain SQL rather than through BatchManager. Tests that change
 * ConfigProperty statics put them back in a finally block, since those values are shared with
 * every later test. The body text of each action doubles as its lookup key, so bodies are unique
 * within a test.
 */
package com.lanvadex.breeze.batch;

import static com.lanvadex.airspeed.TestDb.emptyDatabase;
import static com.lanvadex.airspeed.TestDb.exec;
import static com.lanvadex.airspeed.TestDb.query;
import static com.lanvadex.airspeed.TestDb.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.FieldName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BatchManagerTest {

	/**
	 * Each id matches an account inserted in setUp: 100 is active, 110 has status T, and 130 has
	 * emails suppressed; account 120, the one with payment type 1, is reached only through SCO
	 * 220.
	 */
	private static final Id ACCOUNT = new Id(100), TRIAL = new Id(110), SUPPRESSED = new Id(130);
	/**
	 * SCO ids from setUp: 200 and 300 belong to account 100, 210 to account 110, and 220 to
	 * account 120.
	 */
	private static final Id EVENT = new Id(200), TRIAL_EVENT = new Id(210), ECOMMERCE_EVENT = new Id(220), MEETING = new Id(300);
	/**
	 * One hour before class load, so actions scheduled then are already due.
	 */
	private static final Date PAST = new Date(System.currentTimeMillis() - 3_600_000L);
	/**
	 * One day ahead, so actions scheduled then are not yet due.
	 */
	private static final Date FUTURE = new Date(System.currentTimeMillis() + 86_400_000L);

	/**
	 * Fresh for each test from setUp and closed in tearDown.
	 */
	private Context ctx;

	@BeforeEach
	void setUp() throws Exception {
		ctx = emptyDatabase();
		// All accounts were created in 2020, before the check start date set in
		// abortsEventEmailsOverTheAccountLimit.
		exec(ctx, "INSERT INTO pps_accounts (account_id, status, payment_type, date_created, emails_suppressed) VALUES "
				+ "(100, 'A', NULL, '2020-01-15 10:00:00', 0), (110, 'T', NULL, '2020-01-15 10:00:00', 0), "
				+ "(120, 'A', 1, '2020-01-15 10:00:00', 0), (130, 'A', NULL, '2020-01-15 10:00:00', 1)");
		exec(ctx, "INSERT INTO pps_scos (sco_id, account_id, type) VALUES "
				+ "(200, 100, 'event'), (210, 110, 'event'), (220, 120, 'event'), (300, 100, 'meeting')");
		// Only meeting 300 has a language preference, so its actions load as fr while event 200
		// falls back to en.
		exec(ctx, "INSERT INTO pps_acl_preferences VALUES (300, 'fr')");
	}

	@AfterEach
	void tearDown() throws Exception {
		ctx.close();
	}

	/**
	 * Reads the arguments as name, value pairs: details("a", "1", "b", "2") gives {a=1, b=2}. An
	 * odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static Map<String, String> details(String... namesAndValues) {
		Map<String, String> details = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			details.put(namesAndValues[i], namesAndValues[i + 1]);
		return details;
	}

	/**
	 * Refetches by id alone, so the assertions see what ctx.fetch returns for the stored row, not
	 * fields already set on the passed action.
	 */
	private Row stored(Action action) throws Exception {
		return ctx.fetch(new Action(action.getId(Action.ID)));
	}

	/**
	 * Reads the first field row stored for the action under the given field id.
	 */
	private String field(Action action, String name) throws Exception {
		return query(ctx, "SELECT value FROM pps_acl_fields WHERE acl_id = ? AND field_id = ?", action.getId(Action.ID), name)
				.next().getString("value");
	}

	/**
	 * Finds the action by its body text, which each test keeps unique.
	 */
	private String status(String body) throws Exception {
		return query(ctx, "SELECT status FROM pps_actions WHERE body = ?", body).next().getString(Action.STATUS);
	}

	private static List<String> bodies(List<BatchAction> actions) throws Exception {
		List<String> bodies = new ArrayList<>();
		for (BatchAction action : actions)
			bodies.add(action.getAction().getString(Action.BODY));
		return bodies;
	}

	@Test
	void queuesEmails() throws Exception {
		Row subject = new Row();
		subject.set(EmailDetail.SUBJECT, "Hello");
		// Scheduled in the past with a subject row, so both the action and its email details row
		// should exist.
		BatchManager.sendEMail(ctx, "at a date", MEETING, details(FieldName.AF_AD_EMAIL_TEMPLATE, "t1"), PAST, subject);
		Row action = query(ctx, "SELECT * FROM pps_actions").next();
		// Expected: type 1, new status, the meeting as target, template t1 copied from the
		// details, and zone 1.
		assertEquals(List.of("1", "N", "300", "t1", "1"), List.of(action.getString(Action.TYPE), action.getString(Action.STATUS),
				action.getString(Action.ACL_ID), action.getString(Action.TEMPLATE_ID), action.getString(Action.ZONE_ID)));
		assertEquals(PAST, action.getDate(Action.DATE_SCHEDULED));
		Id id = action.getId(Action.ID);
		// The action's ACL is expected under account 100, the owner of meeting 300.
		assertEquals(100, query(ctx, "SELECT parent_acl_id FROM pps_acls WHERE acl_id = ?", id).next().getLong("parent_acl_id"));
		assertEquals("t1", field(new Action(id), FieldName.AF_AD_EMAIL_TEMPLATE));
		assertEquals("Hello", query(ctx, "SELECT subject FROM pps_email_details WHERE action_id = ?", id).next().getString("subject"));

		List<Object> pending = new ArrayList<>();
		// With a pending list, the two recipient actions are only collected, not stored. The test
		// stores each row itself with ctx.update, after which each address appears as a field of a
		// 'to many' action.
		BatchManager.sendEMail(ctx, "to many", List.of("a@x", "b@x"), MEETING, details(), pending, subject);
		assertEquals(2, pending.stream().filter(Action.class::isInstance).count());
		assertEquals(List.of(), values(query(ctx, "SELECT body FROM pps_actions WHERE body = 'to many'"), "body"));
		for (Object row : pending)
			ctx.update((Row) row);
		assertEquals(List.of("a@x", "b@x"), values(query(ctx, "SELECT f.value FROM pps_actions a JOIN pps_acl_fields f "
				+ "ON f.acl_id = a.action_id WHERE a.body = 'to many' ORDER BY f.value"), "value"));

		BatchManager.sendEMail(ctx, "now", MEETING, details(), subject);
		// With no date given, the action is scheduled at the context's current date.
		assertEquals(ctx.getDate(), query(ctx, "SELECT date_scheduled FROM pps_actions WHERE body = 'now'").next().getDate("date_scheduled"));
		// prepareEMail is expected to store a completed action, and sendNotificationEmail a new
		// one.
		assertEquals(Action.STATUS_COMPLETE, stored(BatchManager.prepareEMail(ctx, "prepared", MEETING, details())).getString(Action.STATUS));
		assertEquals(Action.STATUS_NEW, stored(BatchManager.sendNotificationEmail(ctx, "now", MEETING, details())).getString(Action.STATUS));
	}

	@Test
	void fetchesDueActionsOfThisZone() throws Exception {
		BatchManager.sendEMail(ctx, "plain", MEETING, details(FieldName.AF_AD_EMAIL_TO, "a@x"), PAST, null);
		BatchManager.sendEMail(ctx, "cq", EVENT, details(FieldName.AF_CQ_EMAIL_TEMPLATE, "cq1"), PAST, null);
		BatchManager.sendEMail(ctx, "later", MEETING, details(FieldName.AF_AD_EMAIL_TO, "b@x"), FUTURE, null);
		Date now = new Date();
		// Each hand-made row tests one filter: a type 3 action, another zone, status S, an
		// in-progress row last modified an hour ago, and one modified just now. ?1 and ?2 refer to
		// the first and second argument.
		exec(ctx, "INSERT INTO pps_actions (action_id, action_type_id, target_acl_id, zone_id, status, body, date_scheduled, "
				+ "date_modified) VALUES (900, 3, 300, 1, 'N', 'build', ?1, ?1), (901, 1, 300, 2, 'N', 'other zone', ?1, ?1), "
				+ "(902, 1, 300, 1, 'S', 'partial', ?1, ?1), (903, 1, 300, 1, 'I', 'stale', ?1, ?1), "
				+ "(904, 1, 300, 1, 'I', 'claimed', ?1, ?2)", PAST, now);
		// Gives each of these rows one field, as sendEMail gives its actions fields from the
		// details.
		exec(ctx, "INSERT INTO pps_acl_fields SELECT action_id, 'x', '1' FROM pps_actions WHERE action_id >= 900");

		List<BatchAction> plain = BatchManager.getNewActions(ctx, false);
		// Only due rows of zone 1 come back. 'later' is in the future and 'cq' is listed
		// separately, and of the in-progress rows only the one untouched for an hour is returned.
		assertEquals(List.of("plain", "stale"), bodies(plain));
		assertEquals("fr", plain.get(0).m_language);
		assertEquals("a@x", plain.get(0).m_details.get(FieldName.AF_AD_EMAIL_TO));
		List<BatchAction> cq = BatchManager.getNewCQEmailActions(ctx, false);
		assertEquals(List.of("cq"), bodies(cq));
		// Event 200 has no preference, so en is expected.
		assertEquals("en", cq.get(0).m_language);
		assertEquals(List.of("build"), bodies(BatchManager.getNewBuildActions(ctx, false)));

		// Passing true changes nothing until schedulerPartialActions is set, which adds the status
		// S row.
		assertEquals(List.of("plain", "stale"), bodies(BatchManager.getNewActions(ctx, true)));
		ConfigProperty.schedulerPartialActions = true;
		try {
			assertEquals(List.of("plain", "partial", "stale"), bodies(BatchManager.getNewActions(ctx, true)));
		} finally {
			// Reset because the flag is static and shared with later tests.
			ConfigProperty.schedulerPartialActions = false;
		}
	}

	@Test
	void claimsAnActionOnce() throws Exception {
		BatchManager.sendEMail(ctx, "mail", MEETING, details(FieldName.AF_AD_EMAIL_TO, "a@x"), PAST, null);
		// Two separate fetches of the same row stand for two workers seeing one due action.
		BatchAction mine = BatchManager.getNewActions(ctx, false).get(0);
		BatchAction theirs = BatchManager.getNewActions(ctx, false).get(0);

		assertTrue(BatchManager.setActionInProgressStatus(ctx, mine));
		Row row = stored(mine.getAction());
		assertEquals(Action.STATUS_IN_PROGRESS, row.getString(Action.STATUS));
		assertEquals(mine.getAction().getDate(Action.DATE_MODIFIED), row.getDate(Action.DATE_MODIFIED));
		assertEquals(Action.STATUS_IN_PROGRESS, mine.getAction().getString(Action.STATUS));
		assertFalse(BatchManager.setActionInProgressStatus(ctx, theirs));
	}

	@Test
	void abortsEventEmailsOverTheAccountLimit() throws Exception {
		// Allows one concurrent trial event email and no bot ones; the finally block restores 5
		// and 10 and the saved start date.
		ConfigProperty.maxTrialsConcurrentEventCount = 1;
		ConfigProperty.maxBotsConcurrentEventCount = 0;
		Date checkStart = ConfigProperty.emailLinkCheckStartDate;
		try {
			BatchManager.sendEMail(ctx, "first", TRIAL_EVENT, details(FieldName.AF_AD_EMAIL_TO, "a@x"), PAST, null);
			BatchManager.sendEMail(ctx, "second", TRIAL_EVENT, details(FieldName.AF_AD_EMAIL_TO, "b@x"), PAST, null);
			BatchManager.sendEMail(ctx, "ecommerce", ECOMMERCE_EVENT, details(), PAST, null);
			BatchManager.sendEMail(ctx, "neither", EVENT, details(), PAST, null);
			// For account 110 the first mail stays new and the second is aborted. The mail on
			// account 120 is aborted too, and the one on account 100 stays new.
			assertEquals(List.of("N", "A", "A", "N"), List.of(status("first"), status("second"), status("ecommerce"), status("neither")));

			// The claim is refused and 'first' ends up aborted, so the limit is also applied when
			// an action is claimed.
			assertFalse(BatchManager.setActionInProgressStatus(ctx, BatchManager.getNewActions(ctx, false).get(0)));
			assertEquals(Action.STATUS_ABORTED, status("first"));

			BatchManager.sendEMail(ctx, "open", TRIAL_EVENT, details(), PAST, null);
			// After 'open', the mail 'over' is expected to be aborted.
			BatchManager.sendEMail(ctx, "over", TRIAL_EVENT, details(), PAST, null);
			// Accounts created in 2020 now predate the check start date, so 'old account' is not
			// limited and stays new.
			ConfigProperty.emailLinkCheckStartDate = Date.from(Instant.parse("2021-01-01T00:00:00Z"));
			BatchManager.sendEMail(ctx, "old account", TRIAL_EVENT, details(), PAST, null);
			assertEquals(List.of("A", "N"), List.of(status("over"), status("old account")));
		} finally {
			ConfigProperty.maxTrialsConcurrentEventCount = 5;
			ConfigProperty.maxBotsConcurrentEventCount = 10;
			ConfigProperty.emailLinkCheckStartDate = checkStart;
		}
	}

	@Test
	void sendsEventNotifications() throws Exception {
		Action existing = BatchManager.sendNotificationEmail(ctx, "event", EVENT, details(FieldName.AF_AD_EMAIL_TEMPLATE, "t1"));
		// Updating an existing action is expected to move its template and schedule to the new
		// values and rewrite the stored template field.
		BatchManager.sendNotification(ctx, existing, FUTURE, details(FieldName.AF_AD_EMAIL_TEMPLATE, "t2"), null);
		assertEquals("t2", stored(existing).getString(Action.TEMPLATE_ID));
		assertEquals(FUTURE, stored(existing).getDate(Action.DATE_SCHEDULED));
		assertEquals("t2", field(existing, FieldName.AF_AD_EMAIL_TEMPLATE));

		BatchManager.sendNotification(ctx, existing, null, details(FieldName.AF_IS_PREVIEW, "true"), null);
		Row without = new Row();
		without.set(Action.ACL_ID, MEETING);
		without.set(Action.BODY, "no id");
		BatchManager.sendNotification(ctx, new Action(ctx, without), null, details(), null);
		// Only two type 2 rows are expected: the preview call adds none, and the action built
		// without an id is inserted with its body.
		assertEquals(List.of("event", "no id"), values(query(ctx, "SELECT body FROM pps_actions WHERE action_type_id = 2 "
				+ "ORDER BY body"), "body"));
	}

	@Test
	void reschedulesAndAbortsActions() throws Exception {
		Action action = BatchManager.sendNotificationEmail(ctx, "r", MEETING, details());
		// Rescheduling to a date keeps the action new; rescheduling with null completes it at the
		// context date.
		BatchManager.rescheduleAction(ctx, action, FUTURE);
		assertEquals(List.of("N", FUTURE), List.of(stored(action).getString(Action.STATUS), stored(action).getDate(Action.DATE_SCHEDULED)));
		BatchManager.rescheduleAction(ctx, action, null);
		assertEquals(List.of("C", ctx.getDate()), List.of(stored(action).getString(Action.STATUS), stored(action).getDate(Action.DATE_COMPLETED)));

		// The row is blocked both in the database and in the passed object, and rescheduling it to
		// PAST is expected to leave both the status and the FUTURE date unchanged.
		exec(ctx, "UPDATE pps_actions SET status = 'B'");
		Action blocked = new Action(action.getId(Action.ID));
		blocked.set(Action.STATUS, Action.STATUS_BLOCKED);
		BatchManager.rescheduleAction(ctx, blocked, PAST);
		assertEquals(List.of("B", FUTURE), List.of(stored(action).getString(Action.STATUS), stored(action).getDate(Action.DATE_SCHEDULED)));

		BatchManager.sendEMail(ctx, "due", MEETING, details(FieldName.AF_AD_EMAIL_TO, "a@x"), PAST, null);
		// A fetched due action can be moved forward and stays new.
		Action due = BatchManager.getNewActions(ctx, false).get(0).getAction();
		BatchManager.rescheduleAction(ctx, due, FUTURE);
		assertEquals(List.of("N", FUTURE), List.of(stored(due).getString(Action.STATUS), stored(due).getDate(Action.DATE_SCHEDULED)));

		// Aborting by id alone sets status A, while a blocked action keeps status B.
		BatchManager.abortAction(ctx, new Action(due.getId(Action.ID)));
		assertEquals(Action.STATUS_ABORTED, stored(due).getString(Action.STATUS));
		BatchManager.abortAction(ctx, blocked);
		assertEquals(Action.STATUS_BLOCKED, stored(blocked).getString(Action.STATUS));
	}

	@Test
	void schedulesAccountRemindersOnce() throws Exception {
		// ACCOUNT is passed twice and SUPPRESSED once, yet only one row each of types 5, 6 and 7
		// is expected: repeats add nothing and the suppressed account gets none.
		for (Id account : List.of(ACCOUNT, ACCOUNT, SUPPRESSED)) {
			BatchManager.scheduleMonthlyMail(ctx, account);
			BatchManager.scheduleConcLearnerReminder(ctx, account);
			BatchManager.scheduleAccountExpiryReminder(ctx, account, Date.from(Instant.parse("2030-06-30T00:00:00Z")));
		}
		assertEquals(List.of("5", "6", "7"), values(query(ctx, "SELECT action_type_id FROM pps_actions ORDER BY 1"), "action_type_id"));
		Date monthly = query(ctx, "SELECT date_scheduled FROM pps_actions WHERE action_type_id = 5").next().getDate("date_scheduled");
		// The monthly mail falls after now and within 31 days.
		assertTrue(monthly.after(ctx.getDate()) && monthly.getTime() < ctx.getDate().getTime() + 31L * 86_400_000L);
		Row expiry = query(ctx, "SELECT * FROM pps_actions WHERE action_type_id = 7").next();
		// Without an offset, the reminder is expected 30 days before 2030-06-30, at 09:00 UTC.
		assertEquals(Date.from(Instant.parse("2030-05-31T09:00:00Z")), expiry.getDate(Action.DATE_SCHEDULED));
		assertEquals(null, expiry.getDate(Action.DATE_COMPLETED));

		// With 10 days, the reminder read back is expected at 2030-07-20 09:00 UTC, ten days
		// before the new expiry.
		BatchManager.scheduleAccountExpiryReminder(ctx, ACCOUNT, Date.from(Instant.parse("2030-07-30T00:00:00Z")), 10);
		expiry = query(ctx, "SELECT * FROM pps_actions WHERE action_type_id = 7").next();
		assertEquals(Date.from(Instant.parse("2030-07-20T09:00:00Z")), expiry.getDate(Action.DATE_SCHEDULED));
	}

	@Test
	void schedulesEventActions() throws Exception {
		Row sco = query(ctx, "SELECT sco_id, account_id FROM pps_scos WHERE sco_id = 200").next();
		// The type 8 action targets the SCO and carries its account id, 100, as a field.
		Action populate = BatchManager.schedulePostPopulateAction(ctx, sco, FUTURE);
		assertEquals(List.of("8", "200"), List.of(stored(populate).getString(Action.TYPE), stored(populate).getString(Action.ACL_ID)));
		assertEquals("100", field(populate, FieldName.AF_AD_ACCOUNT_ID));

		Action activate = BatchManager.activateEventInAdvanceAction(ctx, sco, FUTURE);
		// A second activation for the same SCO reuses the first action and moves its schedule to
		// PAST.
		Action again = BatchManager.activateEventInAdvanceAction(ctx, sco, PAST);
		assertEquals(activate.getDatabaseId(), again.getDatabaseId());
		assertEquals(PAST, stored(activate).getDate(Action.DATE_SCHEDULED));
	}

	@Test
	void storesReportSuiteCredentialsByKind() throws Exception {
		// The custom report suite id stores the credentials in the custom fields. Any other id,
		// such as 'suite', uses the Adobe fields and becomes the body of a type 10 action.
		Action custom = BatchManager.activateOmnitureReportSuiteCreationConfirmationAction(ctx, ACCOUNT,
				OmnitureManager.CUSTOM_REPORTSUITE_ID, "u1", "s1", "e1", FUTURE);
		Action standard = BatchManager.activateOmnitureReportSuiteCreationConfirmationAction(ctx, ACCOUNT, "suite", "u2", "s2", "e2", FUTURE);
		assertEquals(List.of("u1", "s1", "e1"), List.of(field(custom, FieldName.AF_OMNITURE_CUSTOM_USERNAME),
				field(custom, FieldName.AF_OMNITURE_CUSTOM_SHAREDSECRET), field(custom, FieldName.AF_OMNITURE_CUSTOM_ENDPOINT)));
		assertEquals(List.of("u2", "s2", "e2"), List.of(field(standard, FieldName.AF_OMNITURE_ADOBE_USERNAME),
				field(standard, FieldName.AF_OMNITURE_ADOBE_SHAREDSECRET), field(standard, FieldName.AF_OMNITURE_ADOBE_ENDPOINT)));
		assertEquals(List.of("10", "suite"), List.of(stored(standard).getString(Action.TYPE), stored(standard).getString(Action.BODY)));
	}
}
