/*
 * Implements BaseDatabase. Method a builds an open-helper configuration from the given config, and
 * d passes eight table names to j_2 with no shadow or view tables. Each of the five DAO accessors
 * creates its implementation on the first call and caches it in a volatile field, using a second
 * check under a lock on this. Concurrent callers therefore share one instance per DAO.
 */
package com.eltaza.otrapp2.database.room;

import android.content.Context;

import b.x.j_2;
import b.x.v;
import b.y.a.a.e_2;

import app.base.core.database.dao.DecoderLogDao;
import app.base.core.database.dao.DecoderLogDao_Impl;
import app.base.core.database.dao.DownloadRequestDao;
import app.base.core.database.dao.DownloadRequestDao_Impl;
import app.base.core.database.dao.EpgDao;
import app.base.core.database.dao.EpgDao_Impl;
import app.base.core.database.dao.StationDao;
import app.base.core.database.dao.StationDao_Impl;
import app.base.core.database.dao.UserDao;
import app.base.core.database.dao.UserDao_Impl;
import app.base.core.database.room.DatabaseOpenHelperDelegate;

import java.util.HashMap;
import java.util.Set;

public final class BaseDatabase_Impl extends BaseDatabase
{
	/**
	 * Volatile, so the lock-free first check in the accessor sees an instance stored by another
	 * thread; each field stays null until its accessor is first called.
	 */
	public volatile StationDao _stationDao;
	public volatile UserDao _userDao;
	public volatile EpgDao _epgDao;
	public volatile DecoderLogDao _decoderLogDao;
	public volatile DownloadRequestDao _downloadRequestDao;

	@Override
	public b.y.a.c_2 a(b.x.c_2 config)
	{
		// Receives a DatabaseOpenHelperDelegate built on this database with the value 22, plus two
		// fixed identifier strings.
		v callback = new v(config, new DatabaseOpenHelperDelegate(this, 22), "b1955e744f2b4b9dd7c27b40063e5fd3", "e0d5ebf105ef6bf9011187ab49f89128");
		Context context = config.b;
		String name = config.c;
		// The callback is already built at this point, but no configuration is created without a
		// context.
		if (context == null) {
			throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
		}
		b.y.a.c_2.b_2 configuration = new b.y.a.c_2.b_2(context, name, callback);
		// config.a must be an e_2; any other type there makes this cast throw ClassCastException.
		return ((e_2) config.a).a(configuration);
	}

	@Override
	public j_2 d()
	{
		// Both maps are empty, so no shadow or view tables are registered.
		HashMap<String, String> shadowTables = new HashMap<String, String>(0);
		HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
		return new j_2(this, shadowTables, viewTables, "EpgItem","EpgMetaData","StationItem","StationMetaData","FormatItem","DownloadRequest","User","DecoderLog");
	}

	@Override
	public DecoderLogDao decoderLogDao()
	{
		// Double-checked creation: the unlocked check returns fast once the DAO exists, and the
		// second check under the lock stops two racing threads from each creating one.
		if (_decoderLogDao != null) {
			return _decoderLogDao;
		} else {
			synchronized(this) {
				if(_decoderLogDao == null) {
					_decoderLogDao = new DecoderLogDao_Impl(this);
				}
				return _decoderLogDao;
			}
		}
	}

	@Override
	public DownloadRequestDao downloadRequestDao()
	{
		if (_downloadRequestDao != null) {
			return _downloadRequestDao;
		} else {
			synchronized(this) {
				if(_downloadRequestDao == null) {
					_downloadRequestDao = new DownloadRequestDao_Impl(this);
				}
				return _downloadRequestDao;
			}
		}
	}

	@Override
	public EpgDao epgDao()
	{
		if (_epgDao != null) {
			return _epgDao;
		} else {
			synchronized(this) {
				if(_epgDao == null) {
					_epgDao = new EpgDao_Impl(this);
				}
				return _epgDao;
			}
		}
	}

	@Override
	public StationDao stationDao()
	{
		if (_stationDao != null) {
			return _stationDao;
		} else {
			synchronized(this) {
				if(_stationDao == null) {
					_stationDao = new StationDao_Impl(this);
				}
				return _stationDao;
			}
		}
	}

	@Override
	public UserDao userDao()
	{
		if (_userDao != null) {
			return _userDao;
		} else {
			synchronized(this) {
				if(_userDao == null) {
					// Only the first thread to take the lock builds the DAO; later callers return
					// this same instance.
					_userDao = new UserDao_Impl(this);
				}
				return _userDao;
			}
		}
	}
}
