package com.callalin.platform.store.billing;

/**
 * Issues a promotion stamp for a purchase the vendor already holds, so the order goes straight on
 * to the server purchase.
 */
class OrderPromotionIssueState extends OrderIssueState
{
    @Override
    protected OrderState getNextOrderState()
    {
        return new OrderPurchaseState();
    }

    @Override
    protected Transaction.State getCompletionState()
    {
        return Transaction.State.VendorPurchased;
    }

    @Override
    protected String getIssueType()
    {
        return ISSUE_TYPE_PROMOTION;
    }
}
