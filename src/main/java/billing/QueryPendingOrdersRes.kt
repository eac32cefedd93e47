package billing

import com.google.gson.annotations.SerializedName

// 查询待确认订单请求的返回数据结构
data class QueryPendingOrdersRes(
    @SerializedName("orders")
    val orders: List<PendingOrderItem> = emptyList()
)
