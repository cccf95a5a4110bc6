/*
 * Serializable bean for checkout: the buyer's contact, shipping address and payment method, all
 * kept as strings. They are null until set, and none is validated here.
 */
package plobalapps.android.baselib.models;

import java.io.Serializable;

public class CheckoutInfo implements Serializable {

    private String email;
    private String name;
    private String address;
    private String city;
    /**
     * Zip and phone are strings, so leading zeros and a "+" are kept.
     */
    private String zip;
    private String country;
    private String phone;
    /**
     * A free string; nothing here limits which payment methods are allowed.
     */
    private String paymentMethod;

    public CheckoutInfo() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
