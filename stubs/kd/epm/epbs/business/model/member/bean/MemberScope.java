// Stand-in for the shared platform's member scope (a member number and the range taken from it).
package kd.epm.epbs.business.model.member.bean;

public class MemberScope {

    private String number;
    private int scope;

    public MemberScope(String number, int scope) {
        this.number = number;
        this.scope = scope;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }
}
