package com.welvibex.donationscheduler.database_calculation;

/**
 * Donation model class which is used by the database to load specific fields.
 */
public class DonationItem {

    //private variables
    private int id;
    private String donationDate;
    private String donationKind;
    private String donationArm;
    private String donationBloodPressure;
    private int donationNumber;
    private String donationHb;

    /**
     * Constructor of the modelclass.
     *
     * @param id                     The database id.
     * @param donationDate           Date of donation
     * @param donationKind           Blood / Plasma / Thrombozyted
     * @param donationArm            Left or right arm
     * @param donationBloodPressure  The blood pressure of the donor.
     * @param donationNumber         The total donation number of the donor.
     * @param donationHb             The HB value.
     */
    public DonationItem(int id, String donationDate, String donationKind, String donationArm, String donationBloodPressure, int donationNumber, String donationHb){
        // Values are stored exactly as passed, with no checks, so a null string or a zero number
        // stays as it is.
        this.id = id;
        this.donationDate = donationDate;
        this.donationKind = donationKind;
        this.donationArm = donationArm;
        this.donationBloodPressure = donationBloodPressure;
        this.donationNumber = donationNumber;
        this.donationHb = donationHb;
    }

    /**
     * Getter methods.
     */
    public int getId(){
        return id;
    }
    public String getDonationDate(){
        return donationDate;
    }
    public String getDonationKind(){
        return donationKind;
    }
    public String getDonationArm(){
        return donationArm;
    }
    public String getDonationBloodPressure(){ return donationBloodPressure; }
    public int getDonationNumber(){ return donationNumber; }
    public String getDonationHb(){ return donationHb; }

    /**
     * Two items are equal when their database ids match, whatever the other fields hold, so list
     * lookups and removals match by id alone.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof DonationItem){
            DonationItem di = (DonationItem) obj;
            return di.getId() == this.getId();
        }
        return false;
    }

    /**
     * Matches equals: items with the same id hash alike.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
