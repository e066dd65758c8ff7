-- A DT declaration whose first ware has a goods group (with wood data)
insert into Instance (id, type) values (707070001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707070001, 'GOODS-GROUP', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707070011, 1120, 707070001, 1, 1);
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707070012, 1120, 707070001, 2, 2);
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707070013, 1120, 707070001, 3, 3);
insert into DTWareGroupInformation (id, ware, sortIndex, description, manufacturer, tradeMark, goodsModel, woodKind, allowanceLengthQuantity, allowanceLengthUnitCode) values (707070021, 707070011, 1, 'Boards', 'ACME', 'Roadrunner', 'M-1', 'pine', 2.5, '006');
