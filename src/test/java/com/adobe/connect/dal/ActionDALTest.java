/*
 * Seeds two scos of account 100 and five actions in statuses C, N, I, N and R, then checks each
 * ActionDAL lookup against them.
 */
package com.adobe.connect.dal;

import static com.lanvadex.airspeed.TestDb.emptyDatabase;
import static com.lanvadex.airspeed.TestDb.exec;
import static com.lanvadex.airspeed.TestDb.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Action;

import java.util.List;

import org.junit.jupiter.api.Test;

class ActionDALTest {

	@Test
	void looksUpActions() throws Exception {
		Context ctx = emptyDatabase();
		Id event = new Id(200), account = new Id(100);
		exec(ctx, "INSERT INTO pps_scos (sco_id, account_id, type) VALUES (200, 100, 'event'), (300, 100, 'meeting')");
		exec(ctx, "INSERT INTO pps_actions (action_id, action_type_id, target_acl_id, status) VALUES "
				+ "(1, 1, 200, 'C'), (2, 2, 200, 'N'), (3, 1, 300, 'I'), (4, 3, 300, 'N'), (5, 1, 300, 'R')");

		// Event 200's only email action, action 1, has status C, so getActionCheckStatus finds
		// none. Its new notify action 2 does qualify.
		assertThrows(StatusException.NoData.class, () -> ActionDAL.getActionCheckStatus(ctx, event, Action.TYPE_EMAIL));
		assertEquals(2, ActionDAL.getActionCheckStatus(ctx, event, Action.TYPE_NOTIFY).getLong(Action.ID));
		assertEquals("C", ActionDAL.getAction(ctx, event, Action.TYPE_EMAIL).getString(Action.STATUS));
		// Sco 300 has two email actions, 3 (I) and 5 (R), and both come back whatever their
		// status; action 1 belongs to sco 200.
		assertEquals(List.of("3", "5"), values(ActionDAL.getActionRow(ctx, new Id(300), Action.TYPE_EMAIL), Action.ID));
		// Both scos of account 100 are targets of actions, so ScoCount is 2.
		assertEquals(2, ActionDAL.getTargetAclCountForAccount(ctx, account).getLong("ScoCount"));
		ctx.close();
	}
}
