/*
 * Holds an immutable catalog of records and up to 256 named playlists, which refer to records by
 * entry key, and turns it into JSON and back. The editing methods return catalogs instead of
 * mutating this one. Methods that change one playlist by id go through update, which throws on an
 * unknown id. addTracks and decode end with validate, which checks limits, uniqueness, UUID ids,
 * normalized names and that each track key names a record. encode writes version 2, and decode
 * also reads version 1, which has no playlists.
 */
package com.welrilio.messenger.media

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class ShumotekaCatalog(
  val records: List<ShumotekaRecord> = emptyList(),
  val playlists: List<ShumotekaPlaylist> = emptyList(),
) {
  // Replaces the records and drops playlist entries whose keys are no longer present.
  fun withRecords(next: List<ShumotekaRecord>): ShumotekaCatalog {
    // A hash set keeps each key lookup cheap, and filter keeps the playlist order.
    val valid = next.mapTo(HashSet()) { it.entry.key }
    return copy(
      records = next,
      playlists = playlists.map { playlist ->
        playlist.copy(trackKeys = playlist.trackKeys.filter(valid::contains))
      },
    )
  }

  fun create(
    name: String,
    id: String = UUID.randomUUID().toString(),
  ): ShumotekaCatalog {
    // A 257th playlist or a reused id throws, and the name is trimmed, so "  Road " is stored as
    // "Road".
    require(playlists.size < MAX_PLAYLISTS && playlists.none { it.id == id })
    return copy(playlists = playlists + ShumotekaPlaylist(id, playlistName(name), emptyList()))
  }

  fun rename(
    id: String,
    name: String,
  ): ShumotekaCatalog {
    // The name is checked before update, so a bad name throws even when the id is unknown.
    val clean = playlistName(name)
    return update(id) { it.copy(name = clean) }
  }

  /**
   * An unknown id is ignored here, unlike in rename and removeTrack.
   */
  fun delete(id: String): ShumotekaCatalog =
    copy(playlists = playlists.filterNot { it.id == id })

  fun importPlaylist(
    id: String,
    name: String,
    incoming: List<ShumotekaRecord>,
  ): ShumotekaCatalog {
    // Importing an id that already exists returns the catalog unchanged.
    if (playlists.any { it.id == id }) return this
    val existing = records.mapTo(HashSet()) { it.entry.key }
    require(incoming.map { it.entry.key }.toSet().size == incoming.size)
    // Records whose keys already exist keep their current data, and new ones are appended.
    val missing = incoming.filterNot { it.entry.key in existing }
    return withRecords(records + missing)
      .create(name, id)
      .addTracks(incoming.map { it.entry.key }, setOf(id))
  }

  fun addTracks(
    keys: List<String>,
    ids: Set<String>,
  ): ShumotekaCatalog {
    // At least one id is needed, and every id must name an existing playlist.
    require(ids.isNotEmpty() && ids.all { id -> playlists.any { it.id == id } })
    val valid = records.mapTo(HashSet()) { it.entry.key }
    require(keys.all(valid::contains))
    val result = copy(playlists = playlists.map {
      // distinct keeps first occurrences, so adding [b, c] to [a, b] gives [a, b, c].
      if (it.id in ids) it.copy(trackKeys = (it.trackKeys + keys).distinct()) else it
    })
    result.validate()
    return result
  }

  fun addSelection(
    record: ShumotekaRecord,
    ids: Set<String>,
  ): ShumotekaCatalog {
    // A new record goes to the front of records, and an existing key is never replaced.
    val catalog = if (records.any { it.entry.key == record.entry.key }) this else withRecords(listOf(record) + records)
    return catalog.addTracks(listOf(record.entry.key), ids)
  }

  /**
   * The record stays in records, and a key not in the playlist leaves the playlist equal.
   */
  fun removeTrack(
    id: String,
    key: String,
  ): ShumotekaCatalog =
    update(id) { playlist -> playlist.copy(trackKeys = playlist.trackKeys.filterNot { it == key }) }

  fun moveTrack(
    id: String,
    key: String,
    before: String?,
  ): ShumotekaCatalog =
    update(id) { playlist ->
      require(key in playlist.trackKeys && (before == null || before in playlist.trackKeys))
      // Without this check, indexOf would return -1 after the removal and add would throw.
      if (before == key) return@update playlist
      val next = playlist.trackKeys.filterNot { it == key }.toMutableList()
      // Inserting at before's index in the shortened list puts key just ahead of before: moving a
      // before c in [a, b, c] gives [b, a, c].
      next.add(if (before == null) next.size else next.indexOf(before), key)
      playlist.copy(trackKeys = next)
    }

  private fun update(
    id: String,
    change: (ShumotekaPlaylist) -> ShumotekaPlaylist,
  ): ShumotekaCatalog {
    require(playlists.any { it.id == id })
    return copy(playlists = playlists.map { if (it.id == id) change(it) else it })
  }

  fun validate() {
    val valid = records.mapTo(HashSet()) { it.entry.key }
    // The set is only as large as the list when record keys are unique.
    require(records.size <= 10_000 && records.size == valid.size)
    require(playlists.size <= MAX_PLAYLISTS)
    require(playlists.mapTo(HashSet()) { it.id }.size == playlists.size)
    require(playlists.sumOf { it.trackKeys.size } <= 100_000)
    playlists.forEach { playlist ->
      require(UUID.fromString(playlist.id).toString() == playlist.id)
      // Stored names must already be trimmed and valid.
      require(playlistName(playlist.name) == playlist.name)
      require(
        playlist.trackKeys.size <= 10_000 &&
          playlist.trackKeys.distinct().size == playlist.trackKeys.size,
      )
      require(playlist.trackKeys.all(valid::contains))
    }
  }

  fun encode(): String {
    validate()
    return JSONObject()
      .put("version", 2)
      .put("tracks", JSONArray(records.map { it.json() }))
      .put(
        "playlists",
        JSONArray(
          playlists.map { playlist ->
            JSONObject()
              .put("id", playlist.id)
              .put("name", playlist.name)
              .put("tracks", JSONArray(playlist.trackKeys))
          },
        ),
      ).toString().also { require(it.length <= 16 * 1024 * 1024) }
  }

  companion object {
    const val MAX_PLAYLISTS = 256

    fun playlistName(value: String): String {
      val name = value.trim()
      require(
        name.isNotBlank() &&
          name.length <= 80 &&
          name.none { it.isISOControl() || it == '\u2028' || it == '\u2029' } &&
          String(name.toByteArray(Charsets.UTF_8), Charsets.UTF_8) == name,
      )
      return name
    }

    fun decode(raw: String): ShumotekaCatalog {
      require(raw.length <= 16 * 1024 * 1024)
      val root = JSONObject(raw)
      val version = root.getInt("version")
      require(version in 1..2)
      // Tracks are stored in the version 1 record format.
      val records =
        ShumotekaRecord.decode(
          JSONObject()
            .put("version", 1)
            .put("tracks", root.getJSONArray("tracks"))
            .toString(),
        )
      val playlists =
        if (version == 1) {
          emptyList()
        } else {
          val array = root.getJSONArray("playlists")
          require(array.length() <= MAX_PLAYLISTS)
          List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val tracks = item.getJSONArray("tracks")
            require(tracks.length() <= 10_000)
            ShumotekaPlaylist(
              item.getString("id"),
              item.getString("name"),
              List(tracks.length()) { tracks.getString(it) },
            )
          }
        }
      // Ids, names and track keys read above are checked only here.
      return ShumotekaCatalog(records, playlists).also(ShumotekaCatalog::validate)
    }
  }
}
