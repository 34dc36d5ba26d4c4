/*
 * Value object pairing a user handle with its serial number; identity rests on the serial alone,
 * so two Profiles with one serial are equal whatever their handle objects.
 */
package com.garrobex.profile;

import android.os.UserHandle;

/**
 * One Android user or profile of this device: its handle and the serial number that UserManager
 * gives it (serial numbers are not reused, unlike user ids).
 */
public class Profile {
    public final UserHandle user;
    public final long serialNumber;

    Profile(UserHandle user, long serialNumber) {
        this.user = user;
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Profile && ((Profile) o).serialNumber == serialNumber;
    }

    @Override
    public int hashCode() {
        // Casts the serial to int, dropping its high bits; equal serials still give equal hashes,
        // as equals requires.
        return (int) serialNumber;
    }
}
