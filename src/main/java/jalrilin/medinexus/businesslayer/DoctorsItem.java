package jalrilin.medinexus.businesslayer;

/** One doctor row of GetListOfDoctors or SearchDoctor. */
public class DoctorsItem {
	public int id;
	/**
	 * IDs are kept as the text the reply holds, and nothing here parses them.
	 */
	public String FacilityDoctor_ID;
	public String Doctor_ID;
	public String FullName;
	public String ProviderNo;
	public String EDI;

	// The doctor spinner shows this text.
	@Override
	public String toString() {
		return FullName;
	}
}
