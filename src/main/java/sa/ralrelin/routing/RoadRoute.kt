/*
 * Holds a computed road route and converts it to and from JSON. json writes points as [lat, lon]
 * pairs plus maneuvers and totals, and restore rebuilds a route from that shape and rejects
 * out-of-range input.
 */
package sa.ralrelin.routing

import org.json.JSONArray
import org.json.JSONObject
import sa.ralrelin.domain.Coordinate

data class RoadRoute(val points: List<Coordinate>, val maneuvers: List<Maneuver>, val metres: Double, val seconds: Double, val offline: Boolean) {
 fun json(): JSONObject = JSONObject()
  .put("points", JSONArray(points.map { listOf(it.lat, it.lon) }))
  .put("maneuvers", JSONArray(maneuvers.map { JSONObject().put("instruction", it.instruction).put("index", it.index).put("english", it.english).put("arabic", it.arabic) }))
  .put("metres", metres).put("seconds", seconds).put("offline", offline)

 companion object { fun restore(j: JSONObject): RoadRoute {
  val raw=j.getJSONArray("points"); require(raw.length() in 2..200_000)
  val points=(0 until raw.length()).map{val p=raw.getJSONArray(it); Coordinate(p.getDouble(0),p.getDouble(1))}
  // Missing english or arabic text falls back to instruction, and every maneuver index must point
  // into points, so a 5-point route accepts indices 0 to 4.
  val ms=j.getJSONArray("maneuvers");val maneuvers=(0 until ms.length()).map{val m=ms.getJSONObject(it);Maneuver(m.getString("instruction"),m.getInt("index"),m.optString("english",m.getString("instruction")),m.optString("arabic",m.getString("instruction")))}; require(maneuvers.all{it.index in points.indices}); return RoadRoute(points,maneuvers,j.getDouble("metres"),j.getDouble("seconds"),j.getBoolean("offline"))}}
}
