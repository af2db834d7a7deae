<%@ taglib uri="webwork" prefix="ww" %>
<ww:iterator value="errorMessages"><p class="error"><ww:property/></p>
</ww:iterator><ww:iterator value="errors/values"><p class="error"><ww:property/></p>
</ww:iterator>
