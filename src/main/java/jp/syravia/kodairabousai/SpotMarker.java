package jp.syravia.kodairabousai;

/**
 * マーカーデータ保持クラス
 *
 */
public class SpotMarker {
	/**
	 * Category flags. One spot can have several set, and a category search matches on these.
	 */
	public boolean large_scale_evacuation_area; //指定緊急避難場所
	public boolean emergency_refuge_center; //一時避難場所
	public boolean hospital; //病院
	public boolean emergency_water_supply; //公設消火栓
	public boolean emergency_provisions_storage; //災害備蓄倉庫
	public boolean drinking_water_tank; //応急給水槽設置場所
	public boolean helicopter; //ヘリコプター離発着場所
	public boolean emergency_public_address_system; //災害時用拡声装置
	public boolean emergency_rescue_equipment_storage; //災害支援用設備等配置場所
	public boolean emergency_well_water; //非常用井戸水
	public boolean emergency_pa_relay_station; //防災用ＰＡスピーカー中継局
	public boolean city_hall; //市役所
	public boolean fire_reserves_center; //消防団倉庫設置場所
	public boolean fire_station; //消防署
	public boolean police_station; //警察署
	public boolean police_box; //交番
	public boolean secondary_refuge_center; //二次避難場所
	public boolean temporary_evacuation_area; //収容避難場所

	public String name; //名称
	public String id; //ID
	/**
	 * Coordinates are stored as text. SearchActivity parses them with Double.parseDouble, so they
	 * must be decimal numbers.
	 */
	public String latitude; //緯度
	public String longitude; //経度

	public String address; //住所
	public int distance; //距離

}
