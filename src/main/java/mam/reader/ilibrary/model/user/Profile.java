/*
 * Plain holder pairing one User with a list of Student entries; the setter keeps the list
 * reference it is given, and both fields stay null until set.
 */
package mam.reader.ilibrary.model.user;

import java.util.List;

public class Profile {

    private User user;
    private List<Student> student;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<Student> getStudent() {
        return student;
    }

    public void setStudent(List<Student> student) {
        this.student = student;
    }
}
