/*
 * Request event with registration data: username, password, email and application id.
 */
package com.quarolin.lite.events;

public class RegisterUserEvent extends BusEvent {
    public String username;
    public String password;
    public String email;
    public String applicationId;

    public RegisterUserEvent(String username, String password, String email, String applicationId) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.applicationId = applicationId;
    }

    /**
     * Equal only when super.equals agrees and username, password, email and applicationId all
     * match with String.equals. Each field on this event is dereferenced, so all four must be
     * non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        if (o instanceof RegisterUserEvent) {
            RegisterUserEvent other = (RegisterUserEvent) o;
            return username.equals(other.username) && password.equals(other.password)
                    && email.equals(other.email) && applicationId.equals(other.applicationId);
        }
        return false;
    }
}
