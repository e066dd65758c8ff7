-- A TD declaration whose two wares have package and pallet rows
insert into Instance (id, type) values (707060001, 3516);
insert into TDDeclaration (id, outNumber, declarationDate) values (707060001, 'PACKAGES', '2001-01-01');
insert into TDWare (id, type, declaration, wareIndex, sortIndex) values (707060011, 3601, 707060001, 1, 1);
insert into TDWare (id, type, declaration, wareIndex, sortIndex) values (707060012, 3601, 707060001, 2, 2);
insert into TDPackagePalletDetails (id, ware, sortIndex, packageQuantity, packageKindCodeCode) values (707060021, 707060011, 1, '3', 'PX');
insert into TDPackagePalletDetails (id, ware, sortIndex, packageQuantity, packageKindCodeCode) values (707060022, 707060011, 2, '4', 'CT');
insert into TDPackagePalletDetails (id, ware, sortIndex, packageQuantity, packageKindCodeCode) values (707060023, 707060012, 1, '5', 'PX');
