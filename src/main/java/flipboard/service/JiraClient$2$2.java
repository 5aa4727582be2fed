package flipboard.service;

import rx.functions.Action1;

/** The diagnostics of a filed issue were attached. */
final class JiraClient$2$2 implements Action1<Object> {
    final JiraClient$2 this$0;
    final JiraClient.IssueResponse issueResponse;

    JiraClient$2$2(JiraClient$2 outer, JiraClient.IssueResponse issueResponse) {
        this.this$0 = outer;
        this.issueResponse = issueResponse;
    }

    @Override
    public void call(Object attachments) {
        JiraClient.log.info("issue %s filed, attachments: %s", issueResponse.key, attachments);
    }
}
