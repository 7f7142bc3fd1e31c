/*
 * Plain holder for one address record: its codes, prefecture, city and area names, and latitude
 * and longitude kept as text, parsed later.
 */
package jp.syravia.kodairabousai;

public class AddressData {
	public String citycode;
	public String datacode;
	public String kubuncode;
	public String oazachomokucode;

	public String latitude;
	public String longitude;

	public String prefcode;
	public String prefname;
	public String cityname;
	public String oazachomokuname;
}
