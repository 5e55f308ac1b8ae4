package app.model;

/**
 * A class ("Turma") the user belongs to: its chat channel, name and title, its place in the list
 * and whether the user moderates it.
 */
public class ClassItem {

    public String channelId;
    public String name;
    public String title;
    public long priority;
    public boolean isOperator;
}
