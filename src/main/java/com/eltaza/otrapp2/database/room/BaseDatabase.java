/*
 * Declares abstract accessors for five DAOs (decoder log, download requests, EPG, stations,
 * users); BaseDatabase_Impl implements each one by creating its DAO on first use and caching it.
 */
package com.eltaza.otrapp2.database.room;

import b.x.u;

import app.base.core.database.dao.DecoderLogDao;
import app.base.core.database.dao.DownloadRequestDao;
import app.base.core.database.dao.EpgDao;
import app.base.core.database.dao.StationDao;
import app.base.core.database.dao.UserDao;

public abstract class BaseDatabase extends u
{
	public abstract DecoderLogDao decoderLogDao();
	public abstract DownloadRequestDao downloadRequestDao();
	public abstract EpgDao epgDao();
	public abstract StationDao stationDao();
	public abstract UserDao userDao();
}
