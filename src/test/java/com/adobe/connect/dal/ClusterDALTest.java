/*
 * Exercises ClusterDAL against a fresh database for each test, seeded with seven hosts, five
 * assets and the hosts that hold each asset. The hosts cover the cases the queries sort out: an
 * expired host (3), an inactive status (6), another zone (4), a scheduler (2) and a designated
 * function outside the Host codes (7). Tests that flip a ConfigProperty flag restore it in
 * finally, since those statics are shared by every test in the JVM.
 */
package com.adobe.connect.dal;

import static com.lanvadex.airspeed.TestDb.emptyDatabase;
import static com.lanvadex.airspeed.TestDb.exec;
import static com.lanvadex.airspeed.TestDb.query;
import static com.lanvadex.airspeed.TestDb.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** This host is host 1 of zone 1, as the default settings have it. */
class ClusterDALTest {

	/**
	 * Asset 50 is ready on hosts 1 and 2 and installing on host 5.
	 */
	private static final Id ASSET = new Id(50);

	/**
	 * Each test gets its own context from setUp, which tearDown closes.
	 */
	private Context ctx;

	@BeforeEach
	void setUp() throws Exception {
		ctx = emptyDatabase();
		// ?1 binds past, an hour ago, and ?2 binds future, a day ahead. Only host 3 gets past as
		// its date_expired.
		Date past = new Date(System.currentTimeMillis() - 3_600_000L), future = new Date(System.currentTimeMillis() + 86_400_000L);
		exec(ctx, "INSERT INTO pps_enum_data_hosts (host_id, name, type, status, zone_id, pool_id, designated_function, "
				+ "date_expired) VALUES (1, 'One', 0, 'A', 1, 10, NULL, ?2), (2, 'Two', 1, 'A', 1, 20, 1, ?2), "
				+ "(3, 'Three', 0, 'A', 1, 10, 0, ?1), (4, 'Four', 4, 'A', 2, 10, 2, ?2), (5, 'Five', 0, 'A', 1, 30, 2, ?2), "
				+ "(6, 'Six', 0, 'X', 1, 10, 0, ?2), (7, 'Seven', 0, 'A', 1, 40, 3, ?2)", past, future);
		exec(ctx, "INSERT INTO pps_assets (asset_id, physical_path, date_created) VALUES (50, '/a50', '2020-01-01'), "
				+ "(51, '/a51', '2021-01-01'), (52, '/a52', '2022-01-01'), (53, '/a53', '2023-01-01'), (54, '/a54', '2024-01-01')");
		exec(ctx, "INSERT INTO pps_asset_hosts VALUES (50, 1, 'R'), (50, 2, 'R'), (50, 5, 'I'), (51, 1, 'I'), "
				+ "(52, 2, 'R'), (53, 5, 'R'), (54, 4, 'R')");
	}

	@AfterEach
	void tearDown() throws Exception {
		ctx.close();
	}

	@Test
	void readsAndChangesHosts() throws Exception {
		// Host 3, whose date_expired is past, is missing. The expected order puts host 4 (type 4)
		// and host 2 (type 1) ahead of the type 0 hosts.
		assertEquals(List.of("4", "2", "1", "5", "6", "7"), values(ClusterDAL.getActiveHosts(ctx), "host_id"));
		// The third row is host 1, whose designated_function is NULL and comes back as 0.
		assertEquals("0", values(ClusterDAL.getActiveHosts(ctx), "designated_function").get(2));
		assertEquals(List.of(1L, 0L, 1L, 0L), List.of(ClusterDAL.getActiveHostsCount(ctx, true), ClusterDAL.getActiveHostsCount(ctx, false),
				ClusterDAL.getActiveHostsCount(ctx, Host.DESIGNATED_FUNCTION_MEETING), ClusterDAL.getActiveHostsCount(ctx, Host.DESIGNATED_FUNCTION_GENERIC)));
		// Expired and inactive hosts are included here, all seven.
		assertEquals(7, values(ClusterDAL.getInfoAllServers(ctx), "name").size());
		// Host 2 is seeded with name Two, yet hostname holds two in lower case.
		assertTrue(values(ClusterDAL.getAllDataHosts(ctx), "hostname").contains("two"));
		// The data host is the one with the configured HOST_ID, 1.
		assertEquals("One", ClusterDAL.getDataHost(ctx).getString("name"));
		assertTrue(ClusterDAL.getCurrentHostInfo(ctx).contains("now"));
		assertEquals("A", ClusterDAL.getCurrentHostStatus(ctx).getString(Host.STATUS));

		// Only hosts 5 and 7 come back; they are the only hosts in pools 30 and 40.
		assertEquals(List.of("5", "7"), values(ClusterDAL.getDataHostsPools(ctx), "host_id"));
		ConfigProperty.enableDesignatedServers = true;
		try {
			// With designated servers on, host 7 drops out: its designated_function 3 is none of
			// the Host codes, while host 5 has 2.
			assertEquals(List.of("5"), values(ClusterDAL.getDataHostsPools(ctx), "host_id"));
		} finally {
			ConfigProperty.enableDesignatedServers = false;
		}

		ClusterDAL.changeHostPool(ctx, new Id(1), 99L);
		// Host 3 is the only one with a past date_expired, so it is the one that ends with status
		// F.
		ClusterDAL.closeExpiredHosts(ctx);
		assertEquals(List.of("99", "F"), List.of(ctx.fetch(new Host(new Id(1))).getString("pool_id"), ctx.fetch(new Host(new Id(3))).getString(Host.STATUS)));
	}

	@Test
	void movesTheSchedulerRole() throws Exception {
		// Afterwards host 1 is the only host of type 1, so host 2's scheduler type was cleared.
		ClusterDAL.makeCurrentHostScheduler(ctx);
		assertEquals(List.of("1"), values(query(ctx, "SELECT host_id FROM pps_enum_data_hosts WHERE type = 1"), "host_id"));
		assertEquals(1, ClusterDAL.getScheduler(ctx, "1").getLong("host_id"));
		ClusterDAL.relinquishSchedulerRole(ctx);
		// With the role given up, zone 1 has no scheduler and getScheduler throws NoData.
		assertThrows(StatusException.NoData.class, () -> ClusterDAL.getScheduler(ctx, "1"));
	}

	@Test
	void placesAssets() throws Exception {
		// Host 5's copy is still installing, so only hosts 1 and 2 are available.
		assertEquals(List.of("1", "2"), values(ClusterDAL.getAvailableAssetHosts(ctx, ASSET), "host_id"));
		// Hosts 1 and 2 already hold the asset ready. Host 4 is in zone 2 and host 6 has status X,
		// so neither appears, while expired host 3 does.
		assertEquals(List.of("3", "5", "7"), values(ClusterDAL.getInstallHosts(ctx, ASSET), "host_id"));
		ClusterDAL.markAssetReady(ctx, new Id(51));
		// Host 1's assets 50 and 51 are now both ready.
		assertEquals(List.of("R", "R"), values(ClusterDAL.getHostAssets(ctx), "status"));
		// 52 and 53 sit only on hosts 2 and 5 of this zone; 54 sits on host 4 of zone 2 and is
		// absent.
		assertEquals(List.of("52", "53"), values(ClusterDAL.getOtherAssets(ctx, false), "asset_id"));
		exec(ctx, "INSERT INTO pps_sco_assets (asset_id, asset_type) VALUES (53, ?)", ScoAsset.TYPE_META);
		// Once 53 has a meta link, only it passes the meta filter.
		assertEquals(List.of("53"), values(ClusterDAL.getOtherAssets(ctx, true), "asset_id"));
	}

	@Test
	void invalidatesAndDeletesAssets() throws Exception {
		ClusterDAL.invalidateAsset(ctx, ASSET, List.of(ctx.fetch(new Host(new Id(2)))));
		// Only host 2, the host passed in, turns X; hosts 1 and 5 keep R and I.
		assertEquals(List.of("R", "X", "I"), values(query(ctx, "SELECT status FROM pps_asset_hosts WHERE asset_id = 50 ORDER BY host_id"), "status"));
		assertEquals(List.of("1", "2", "5"), values(ClusterDAL.invalidateAsset(ctx, ASSET), "host_id"));
		// Without a host list every holder is returned; host 1 keeps R and the other two become I.
		assertEquals(List.of("R", "I", "I"), values(query(ctx, "SELECT status FROM pps_asset_hosts WHERE asset_id = 50 ORDER BY host_id"), "status"));

		assertEquals(List.of("1", "2", "5"), values(ClusterDAL.deleteAsset(ctx, ASSET, null), "host_id"));
		// The second argument is host 2, which holds no copy of asset 54, and host 4 still comes
		// back.
		assertEquals(List.of("4"), values(ClusterDAL.deleteAsset(ctx, new Id(54), new Id(2)), "host_id"));
		// Both deletes leave every copy of assets 50 and 54 marked X.
		assertEquals(List.of("X", "X", "X", "X"), values(query(ctx, "SELECT status FROM pps_asset_hosts WHERE asset_id IN (50, 54)"), "status"));
	}

	@Test
	void listsAccountAssets() throws Exception {
		exec(ctx, "INSERT INTO pps_scos (sco_id, account_id, version) VALUES (300, 100, 1), (301, 100, 1)");
		exec(ctx, "UPDATE pps_scos SET disabled = 1 WHERE sco_id = 301");
		exec(ctx, "INSERT INTO pps_sco_assets VALUES (300, 1, 52, 2), (300, 1, 53, 2), (300, 0, 50, 2), (300, 1, 51, 1), (301, 1, 54, 2)");
		exec(ctx, "INSERT INTO pps_corrupt_index_hosts VALUES (53, 100, 1)");
		// Of the five links, only 52 and 53 come back. 50's link has 0 in its second column, 51
		// has type 1, and 54 belongs to disabled sco 301.
		assertEquals(List.of("52", "53"), values(ClusterDAL.getAssets(ctx, new Id(100), ScoAsset.TYPE_META), "asset_id"));
		ConfigProperty.trackCorruptAssetIndex = true;
		try {
			// With corrupt tracking on, 53 drops out: it is listed as corrupt for account 100 on
			// host 1.
			assertEquals(List.of("52"), values(ClusterDAL.getAssets(ctx, new Id(100), ScoAsset.TYPE_META), "asset_id"));
		} finally {
			ConfigProperty.trackCorruptAssetIndex = false;
		}
		// isAssetCorrupt reads the account from the context, so it is set first.
		ctx.setAccount(new Id(100));
		assertTrue(ClusterDAL.isAssetCorrupt(ctx, new Id(53)));
		assertFalse(ClusterDAL.isAssetCorrupt(ctx, new Id(52)));
	}
}
