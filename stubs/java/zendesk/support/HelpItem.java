// Stand-in for the help-center SDK's HelpItem: a declared type only.
package zendesk.support;

public interface HelpItem {
}
