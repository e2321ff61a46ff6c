package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterDAL {

	private static final Logger logger = LogManager.getLogger(ClusterDAL.class);
	
    /**
	 * Return the unexpired hosts of this zone with status 'A', 'M' or 'T' that have the asset
	 * on them with status "R" (ready). The current host comes first.
	 * @param a_oContext
	 * @param a_oAssetId
	 * @return
	 * @throws Exception
	 */
	public static Rows getAvailableAssetHosts(Context a_oContext, Id a_oAssetId) throws Exception {
		// The computed 'me' column sorts the current host first, so callers that take the first
		// row prefer a local copy of the asset.
		Statement ps = a_oContext.prepareStatement(
			"SELECT " + new Host().getSelectStar() +", CASE WHEN host_id = ? THEN 1 ELSE 0 END AS me " +
			"FROM pps_enum_data_hosts " +
			"WHERE zone_id = ? " +
			"  AND host_id IN " +
			"    (SELECT host_id FROM pps_asset_hosts h " +
			"     WHERE asset_id = ? AND status = 'R' )" +
			"  AND status IN ('A', 'M', 'T')" +
			"  AND date_expired > CURRENT_TIMESTAMP "+	
			"ORDER BY me DESC");
			
		ps.setId(1, ConfigProperty.hostId);
		ps.setLong(2, ConfigProperty.builderZone);
		ps.setId(3, a_oAssetId);
		
		return ps.getRows();
	}
	
	public static Rows getActiveHosts(Context a_oContext) throws Exception {
		Statement ps = a_oContext.prepareStatement(
			"SELECT host_id, lower(name) AS name, lower(external_name) AS external_name, type, ticket, rtmp_sequence, status, zone_id, pool_id, "+
			" ISNULL(designated_function,"+Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_GENERIC)+") AS designated_function "+
			" FROM pps_enum_data_hosts " +
			" WHERE (zone_id = ? OR type=4) "+
			"   AND date_expired > CURRENT_TIMESTAMP "+
			" ORDER BY type desc, host_id asc "
		);
		
		ps.setLong(1, ConfigProperty.builderZone);
		
		return ps.getRows();
	}

	public static Long getActiveHostsCount(Context a_oContext, boolean a_bSeminar) throws Exception {
		Statement ps = a_oContext.prepareStatement(
			"SELECT COUNT(host_id) as nr " +
			" FROM pps_enum_data_hosts WITH (NOLOCK) " +
			" WHERE zone_id = ? AND designated_function = ? AND status = 'A' "+
			"       AND date_expired > CURRENT_TIMESTAMP " 
		);
		
		ps.setLong(1, ConfigProperty.builderZone);
		// The boolean is bound straight into designated_function, which holds the mapped enum
		// value in the other overload.
		ps.setBoolean(2, a_bSeminar);
		return ps.getRow().getLong("nr");
	}
	
	public static Long getActiveHostsCount(Context a_oContext, Long a_lDesignatedFunction) throws Exception {
		Statement ps = a_oContext.prepareStatement(
			"SELECT COUNT(host_id) as nr " +
			" FROM pps_enum_data_hosts WITH (NOLOCK) " +
			" WHERE zone_id = ? AND designated_function = ? AND status = 'A' "+
			"       AND date_expired > CURRENT_TIMESTAMP " 
		);
		
		ps.setLong(1, ConfigProperty.builderZone);
		// The function is translated through the enum map before binding, so callers pass the key,
		// not the stored value.
		ps.setLong(2, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(a_lDesignatedFunction));
		return ps.getRow().getLong("nr");
	}
	
	/**
	 * Marks the expired hosts of this zone (and hosts of type 4) as failed,
	 * unless their status is 'M', 'X' or 'T'.
	 * @param a_oContext
	 * @throws Exception
	 */
	public static void closeExpiredHosts(Context a_oContext) throws Exception {
		Statement ps = a_oContext.prepareStatement(
				"SELECT host_id FROM pps_enum_data_hosts WITH(NOLOCK) WHERE (zone_id = ?  OR type=4) AND date_expired < GETUTCDATE() AND status not in ('M', 'X', 'T')");
		ps.setLong(1, ConfigProperty.builderZone);
		try
		{
			
			Rows rows =  ps.getRows();
			
			// Each expired host is loaded as a new Host with only its status set, then updated one
			// row at a time.
			for(Row _host : rows)
			{
				Host host = new Host(_host.getId(Host.ID));
				host.set(Host.STATUS, Host.STATUS_FAILED);
				a_oContext.update(host);
			}
			
		}
		catch(StatusException.NoData noData)
		{}
		
	}


	/**
	 * Get a list of the hosts in this zone which do not have the passed asset on them
	 * with status 'R'. Hosts with status 'X' are left out.
	 * @param a_oContext
	 * @param a_oAssetId
	 * @return
	 * @throws Exception
	 */
	public static Rows getInstallHosts(Context a_oContext, Id a_oAssetId) throws Exception {
		
		// Hosts that hold the asset in any status other than 'R' are included, so they get the
		// asset reinstalled.
		Statement ps = a_oContext.prepareStatement(
			"SELECT " + new Host().getSelectStar() +
			" FROM pps_enum_data_hosts e " +
			"WHERE zone_id = ? " +
			"AND   status != 'X' " +
			"  AND host_id NOT IN " +
			"    (SELECT host_id FROM pps_asset_hosts h "+
			"     WHERE asset_id = ? " + 
			"AND status='R') "
		);
			
		ps.setLong(1, ConfigProperty.builderZone);
		ps.setId(2, a_oAssetId);

		return ps.getRows();
	}

	/**
	 * Marks the asset as gone ('X') on the given hosts of this zone.
	 * @param a_oContext
	 * @param a_oAssetId
	 * @param a_oHosts
	 */
	public static void invalidateAsset(Context a_oContext, Id a_oAssetId, List<Row> a_oHosts) throws Exception {

		//create sql string for an IN clause that contains the hosts.
		StringBuilder _oSql = new StringBuilder("UPDATE pps_asset_hosts SET status='X' WHERE asset_id = ? AND host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) AND host_id IN (");
		// One placeholder per host, e.g. three hosts give "?, ?, ?". With an empty list this
		// yields "IN ()", which is not valid SQL.
		for(int _iHostCount = 0; _iHostCount < a_oHosts.size(); _iHostCount++)
		{
			_oSql.append(_iHostCount > 0 ? ", ?" : "?");
		}

		_oSql.append(")");
				
		// The offset is pre-incremented, so binding starts at 1: asset, zone, then the host ids in
		// list order.
		int offset = 0;
		Statement ps = a_oContext.prepareStatement(_oSql.toString());
		ps.setId(++offset, a_oAssetId);
		ps.setLong(++offset, ConfigProperty.builderZone);
		for(Iterator<Row> _oIT = a_oHosts.iterator(); _oIT.hasNext();){
			Row _oHost = _oIT.next();
			ps.setId(++offset, _oHost.getId(Host.ID));
		}
		ps.executeUpdates();
	}
	
	/**
	 * Returns a list of assets used by a particular account.
	 * @param a_oContext
	 * @param a_oAccountId
	 * @param a_sAssetType - we check this against the pps_sco_assets.asset_type.
	 * @return
	 */
	public static Rows getAssets(Context a_oContext, Id a_oAccountId, String a_sAssetType) throws Exception {
	    Statement ps = a_oContext.prepareStatement(
				"SELECT distinct " + new Asset().getSelectStar() + " FROM pps_assets WHERE asset_id IN " +
				"    (SELECT asset_id " +
				"     FROM pps_sco_assets sa, pps_scos s " +
				"     WHERE s.sco_id = sa.sco_id " +
				"         AND s.version = sa.version " +
				"         AND s.disabled IS NULL" +
				"        AND sa.asset_type = ? " +
				"         AND s.account_id = ? )"+
				(ConfigProperty.trackCorruptAssetIndex ? " AND asset_id NOT IN (SELECT asset_id FROM pps_corrupt_index_hosts h WHERE h.account_id = ?  AND h.host_id = ?)" : ""));
			
			ps.setLong(1, a_sAssetType);
			ps.setId(2, a_oAccountId);
			if(ConfigProperty.trackCorruptAssetIndex) {
				ps.setId(3, a_oAccountId);
				ps.setId(4, ConfigProperty.hostId);
			}
			
			return ps.getRows();
	}
	
	/**
	 * Marks an asset as gone on all hosts of the zone (the builder zone when none is given)
	 * and returns the hosts of that zone the asset is listed on.
	 * @param a_oContext
	 * @param a_oAssetId
	 * @param a_oZoneId
	 * @return
	 */
	public static Rows deleteAsset(Context a_oContext, Id a_oAssetId, Id a_oZoneId) throws Exception {
		
		//mark all assets as gone.
	    Statement ps = a_oContext.prepareStatement(
	    		"UPDATE pps_asset_hosts " +
	    		"SET status='X' " +
	    		"WHERE host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?)" +
	    		" AND asset_id = ?");
		
		// A null zone falls back to this host's builder zone. Both statements must use the same
		// zone.
		ps.setLong(1, a_oZoneId!=null ? a_oZoneId.getDatabaseId() : ConfigProperty.builderZone);
		ps.setId(2, a_oAssetId);
		
		ps.executeUpdates();
		//return a list of all hosts an asset is currently on
	    ps = a_oContext.prepareStatement(
				"SELECT " + new Host().getSelectStar() + " FROM pps_enum_data_hosts e " +
				"WHERE zone_id = ? " + 
			  	"AND host_id IN " +
			  	"    (SELECT host_id FROM pps_asset_hosts h " +
			  	"     WHERE asset_id = ?)");
		
		ps.setLong(1, a_oZoneId!=null ? a_oZoneId.getDatabaseId() : ConfigProperty.builderZone);
		ps.setId(2, a_oAssetId);
		
		return ps.getRows();
	}

	public static Rows getHostAssets(Context a_oContext) throws Exception {
		Statement ps = a_oContext.prepareStatement(
				"SELECT a.asset_id, ah.status, a.physical_path, a.date_created, a.file_count, a.byte_count " +
				"FROM pps_assets a, pps_asset_hosts ah " +
				"WHERE a.asset_id = ah.asset_id " +
				"AND ah.host_id = ? " +
				"ORDER BY a.date_created ASC");
	
			ps.setId(1, ConfigProperty.hostId);
			return ps.getRows();
	}

	/**
	 * Returns the assets that this host does not have in requesting status
	 * while another host of the zone does.
	 * @param a_oContext
	 * @param a_bMetaData when true, only metadata assets are returned
	 * @return
	 */
	public static Rows getOtherAssets(Context a_oContext, boolean a_bMetaData) throws Exception {
		// The metadata join adds a leading parameter, so every later index shifts by one when
		// a_bMetaData is true.
		Statement ps = a_oContext.prepareStatement(
				 "SELECT a.asset_id, a.physical_path, a.date_created, a.file_count, a.byte_count " +
				 "FROM pps_assets a " +
				 (a_bMetaData ? "INNER JOIN pps_sco_assets sa ON a.asset_id=sa.asset_id AND sa.asset_type = ? " : "") +
				 "WHERE    NOT EXISTS(SELECT ah.asset_id" +
				 "		          FROM pps_asset_hosts ah" +
				 "               JOIN pps_enum_data_hosts dh ON ah.host_id=dh.host_id" + 
				 "		          WHERE ah.host_id = ?" +
				 "                AND ah.asset_id = a.asset_id " +
				 "                AND dh.zone_id = ?" +
				 "                AND ah.status = ?)" +
				 "    AND EXISTS(SELECT ah.asset_id " +
		     	 "               FROM pps_asset_hosts ah" +
				 "               JOIN pps_enum_data_hosts dh ON ah.host_id=dh.host_id" + 
		     	 "               WHERE ah.host_id <> ?" +
		     	 "                 AND ah.asset_id = a.asset_id" +
		     	 "                 AND dh.zone_id = ?" +
		         "                 AND ah.status = ?)");
			
		// The two sub-queries take the same host, zone and status values, so both triples are
		// bound in that order.
		int offset = 1;
		if(a_bMetaData)
			ps.setLong(offset++, ScoAsset.TYPE_META);
		ps.setId(offset++, ConfigProperty.hostId);
		ps.setLong(offset++, ConfigProperty.builderZone);
		ps.setObject(offset++, Host.STATUS_REQUESTING);
		ps.setId(offset++, ConfigProperty.hostId);
		ps.setLong(offset++, ConfigProperty.builderZone);
		ps.setObject(offset++, Host.STATUS_REQUESTING);
		
			return ps.getRows();
	}

	/**
	 * Marks the asset as invalid ('I') on all other hosts of the zone and returns
	 * the active hosts of the zone the asset is listed on.
	 * @param a_oContext
	 * @param a_oAssetId
	 * @return
	 */
	public static Rows invalidateAsset(Context a_oContext, Id a_oAssetId) throws Exception {
	    // The current host keeps its status, since it holds the valid copy; every other host in
	    // the zone is marked 'I'.
	    Statement ps = a_oContext.prepareStatement(
	    		"UPDATE pps_asset_hosts " +
	    		"SET status='I' " +
	    		"WHERE host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?)" +
	    		" AND asset_id = ? AND host_id <> ?");
		
		ps.setLong(1, ConfigProperty.builderZone);
		ps.setId(2, a_oAssetId);
		ps.setId(3, ConfigProperty.hostId);
		
		ps.executeUpdates();
		//return a list of all hosts an asset is currently on
	    ps = a_oContext.prepareStatement(
				"SELECT " + new Host().getSelectStar() + " FROM pps_enum_data_hosts e " +
				"WHERE zone_id = ? " + 
				"AND STATUS = 'A' "+
			  	"AND host_id IN " +
			  	"    (SELECT host_id FROM pps_asset_hosts h " +
			  	"     WHERE asset_id = ?)");
				
		ps.setLong(1, ConfigProperty.builderZone);
		ps.setId(2, a_oAssetId);
		
		return ps.getRows();
	}

	public static void markAssetReady(Context a_oContext, Id a_oAssetId) throws Exception {
	
		//mark the asset as ready on this host
		Statement ps = a_oContext.prepareStatement(
			"UPDATE pps_asset_hosts " +
			"SET status='R' " +
			"WHERE asset_id = ? " + 
			"AND host_id = ?");
		
		ps.setId(1, a_oAssetId);
		ps.setId(2, ConfigProperty.hostId);
		
		ps.executeUpdates();
	}

	/**
	 * Ensures that only this host is designated the scheduler role in this zone.
	 */
	public static void makeCurrentHostScheduler(Context a_oContext) throws Exception {
		//demote the current scheduler of this zone, then give this host the scheduler role
		Statement ps = a_oContext.prepareStatement(
			"UPDATE pps_enum_data_hosts " +
      		"SET type = ? " + 
      		"WHERE type = ? " +
      		"    AND zone_id = ? ");
		
		ps.setLong(1, Host.TYPE_STD);
		ps.setLong(2, Host.TYPE_SCHEDULER);
		ps.setLong(3, ConfigProperty.builderZone);
		
		ps.executeUpdates();
		
		ps = a_oContext.prepareStatement(
			"UPDATE pps_enum_data_hosts " +
			"SET type = ? " +
			"WHERE host_id = ? ");
		
		ps.setLong(1, Host.TYPE_SCHEDULER);
		ps.setId(2, ConfigProperty.hostId);
		ps.executeUpdate();
	}
	
	public static void relinquishSchedulerRole(Context a_oContext) throws Exception {
		// The zone filter means nothing changes when this host's row belongs to another zone.
		Statement ps = a_oContext.prepareStatement(
			"UPDATE pps_enum_data_hosts " +
      		"SET type = ? " + 
      		"WHERE host_id = ? " +
      		"    AND zone_id = ? ");
		
		ps.setLong(1, Host.TYPE_STD);
		ps.setId(2, ConfigProperty.hostId);
		ps.setLong(3, ConfigProperty.builderZone);
		
		ps.executeUpdates();
	}

	/**
	 * Returns basic information about the current host.
	 * @param a_oContext
	 * @return
	 */
	public static Row getCurrentHostInfo(Context a_oContext) throws Exception {
		Statement ps = a_oContext.prepareStatement(
			"SELECT " + new Host().getSelectStar() + ", CURRENT_TIMESTAMP AS now "+
			"FROM pps_enum_data_hosts " +
			"WHERE host_id = ? ");
		
		ps.setId(1, ConfigProperty.hostId);
		
		return ps.getRow();
	}
	
	public static Rows getInfoAllServers(Context a_oContext)
			throws Exception {
		String sql = "select host_id, lower(name) AS name, lower(external_name) AS external_name, rtmp_sequence, zone_id, pool_id, type, status from PPS_ENUM_DATA_HOSTS WITH (NOLOCK) where host_id > 0";

		Statement ps = a_oContext.prepareStatement(sql);
		return ps.getRows();
	}
	
	public static Row getDataHost(Context a_oContext)
			throws Exception {
		Statement ps = a_oContext.prepareStatement(
				"SELECT " + new Host().getSelectStar() +
				" FROM pps_enum_data_hosts h WITH (NOLOCK) " +
				"WHERE h.host_id = ? "+
				" AND   h.zone_id = ? "
			);
				
		ps.setId(1, ConfigProperty.hostId);
		ps.setLong(2, ConfigProperty.builderZone);
		
		return ps.getRow();
	}

  public static Row getCurrentHostStatus( Context a_oContext ) throws Exception {
    Statement ps = a_oContext.prepareStatement(
      "SELECT host_id, status FROM pps_enum_data_hosts WITH (NOLOCK) WHERE host_id = ?" );
      
    ps.setId(1, ConfigProperty.hostId);
    
    return ps.getRow();
  }

	public static Row getScheduler(Context a_oContext, String a_sZoneId)
			throws Exception {
		String sql = "select host_id from PPS_ENUM_DATA_HOSTS WITH (NOLOCK) where zone_id = ? and type = " + Host.TYPE_SCHEDULER;

		Statement ps = a_oContext.prepareStatement(sql);

		ps.setLong(1, a_sZoneId);

		// Only the first scheduler row is returned when a zone has more than one.
		return ps.getRows().next();
	}
	
	/**
	 * get list of all hosts
	 * @param a_oContext
	 * @return host ids and host name
	 * @throws Exception
	 */
	public static Rows getAllDataHosts(Context a_oContext)
			throws Exception {
		String sql = "select host_id as hostid, lower(name) as hostname from pps_enum_data_hosts WITH (NOLOCK)";

		Statement ps = a_oContext.prepareStatement(sql);
		return ps.getRows();
	}
	
	public static Rows getDataHostsPools(Context a_oContext) throws Exception {
		Statement ps = a_oContext.prepareStatement(
			"SELECT pool_id, host_id, lower(name) as name "+
			" FROM pps_enum_data_hosts " +
			" WHERE zone_id = ? AND status = 'A' "+
			(ConfigProperty.enableDesignatedServers.booleanValue() ? 
				"    AND designated_function IN ("+Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_MEETING)+", "+
					Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_GENERIC)+")"
				:
				"    AND designated_function <> "+Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_WEBINAR)
			) +
			"    AND date_expired > CURRENT_TIMESTAMP "+
			" ORDER BY pool_id, name "
		);
		
		ps.setLong(1, ConfigProperty.builderZone);
		
		return ps.getRows();
	}
	
	public static void changeHostPool(Context a_oContext, Id a_oHostId, Long a_lPool) throws Exception {
		
		Statement ps = a_oContext.prepareStatement("UPDATE pps_enum_data_hosts SET pool_id = ? WHERE host_id = ? ");
		ps.setLong(1, a_lPool);
		ps.setId(2, a_oHostId);
		
		ps.executeUpdates();
	}
	
	public static boolean isAssetCorrupt(Context a_oContext, Id a_oAssetId) throws Exception {
		String _sSql = "SELECT TOP 1 * FROM pps_corrupt_index_hosts a WITH (NOLOCK) WHERE a.asset_id = ? "+
							" AND   a.account_id = ? AND   a.host_id = ? ";
		// The query is wrapped in an EXISTS check, and the result is read from the lower-cased
		// EXISTS column.
		Statement _oStatement = a_oContext.prepareStatement(SQLServerUtilityQueries.wrapWithExists(_sSql));
		_oStatement.setId(1, a_oAssetId);
		_oStatement.setId(2, a_oContext.getAccount());
		_oStatement.setId(3, ConfigProperty.hostId);
		return _oStatement.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}
}
