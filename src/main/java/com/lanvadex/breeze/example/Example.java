/*
 * Seeds a host, an account and an event sco, then queues an email through BatchManager. It claims
 * and prints the due actions, then gives the scheduler role of the zone to this host and lists the
 * active hosts. Rows that sendEMail adds to pending are written by the loop through
 * Context.update, which must happen before getNewActions reads the queue. Every step uses the one
 * connection of ctx, which is closed at the end.
 */
package com.lanvadex.breeze.example;

import com.adobe.connect.dal.ClusterDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An example caller on the database of the settings: queues an email to two recipients for an
 * event, claims the due actions, and makes this host the scheduler of its zone.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Context ctx = new Context("example");
		Id event = new Id(200);
		// The host row uses the configured host id and zone, so the later ClusterDAL calls find it
		// as this host.
		Statement ps = ctx.prepareStatement("INSERT INTO pps_enum_data_hosts (host_id, name, type, status, zone_id, "
				+ "date_expired) VALUES (?, 'Host-1', 0, 'A', ?, ?)");
		ps.setId(1, ConfigProperty.hostId);
		ps.setLong(2, ConfigProperty.builderZone);
		// 86,400,000 ms is one day, so the host expires a day after the context's date and counts
		// as unexpired.
		ps.setDate(3, new Date(ctx.getDate().getTime() + 86_400_000L));
		// executeUpdate throws NoData if the insert changes no row.
		ps.executeUpdate();
		// Account 100 owns event sco 200 through the insert below.
		ctx.prepareStatement("INSERT INTO pps_accounts (account_id, status) VALUES (100, 'A')").executeUpdate();
		ps = ctx.prepareStatement("INSERT INTO pps_scos (sco_id, account_id, type) VALUES (?, 100, 'event')");
		ps.setId(1, event);
		ps.executeUpdate();

		Map<String, String> details = new HashMap<>();
		details.put(FieldName.AF_AD_EMAIL_TEMPLATE, "event-invitation");
		List<Object> pending = new ArrayList<>();
		BatchManager.sendEMail(ctx, "You are invited", List.of("ann@example.com", "bob@example.com"), event, details, pending, null);
		// update first tries an UPDATE by key and INSERTs only when no row matched, so new rows
		// are inserted here.
		for (Object row : pending)
			ctx.update((Row) row);

		for (BatchAction due : BatchManager.getNewActions(ctx, false)) {
			// The status is marked before it is printed. fetch rereads the stored row, so the
			// printed status is what the database now holds, not the in-memory copy.
			BatchManager.setActionInProgressStatus(ctx, due);
			Action action = due.getAction();
			System.out.println("action " + action.getDatabaseId() + " type " + action.getString(Action.TYPE) + " to "
					+ due.m_details.get(FieldName.AF_AD_EMAIL_TO) + ": status " + ctx.fetch(action).getString(Action.STATUS));
		}

		ClusterDAL.makeCurrentHostScheduler(ctx);
		// getScheduler takes the zone as text, hence String.valueOf.
		System.out.println("scheduler of zone " + ConfigProperty.builderZone + ": host "
				+ ClusterDAL.getScheduler(ctx, String.valueOf(ConfigProperty.builderZone)).getLong("host_id"));
		for (Row host : ClusterDAL.getActiveHosts(ctx))
			System.out.println("active host " + host.getLong("host_id") + " " + host.getString("name") + ", type " + host.getLong("type"));
		ctx.close();
	}
}
