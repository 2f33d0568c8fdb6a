// Stand-in for the help-center SDK's SectionItem: a declared type only.
package zendesk.support;

public class SectionItem implements HelpItem {
}
