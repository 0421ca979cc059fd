/*
 * Receives visibility changes and an in-view impression event.
 */
package jp.co.privonia.gnadsdk.internal.inview;

/**
 * インビュー判定のリスナー
 */
public interface GNSInViewCheckListener {
    /**
     * @return 状態の変化を受け付けた場合true
     */
    Boolean onChangeInView(Boolean isInView);

    void onInViewImp();
}
