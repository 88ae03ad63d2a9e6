/*
 * Plain holder for one client: its id, its name, the company location it belongs to, and whether
 * it is visible. The ids are boxed and may be null, and visible is false until it is set.
 */
package dorlaren.android.customer.map.shared;

/**
 * One client of a company location, as the server knows it.
 */
public class ClientLocation {
    private Long clientID;
    private String clientName;
    private Long companyLocationId;
    private boolean visible;

    public Long getClientID() {
        return clientID;
    }

    public void setClientID(Long clientID) {
        this.clientID = clientID;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Long getCompanyLocationId() {
        return companyLocationId;
    }

    public void setCompanyLocationId(Long companyLocationId) {
        this.companyLocationId = companyLocationId;
    }

    /**
     * ClientLocationActivity lists only clients for which this returns true.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
